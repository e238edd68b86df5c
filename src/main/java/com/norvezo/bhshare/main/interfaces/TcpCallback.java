/*
 * Callback for TCP events in which every hook has an empty default body, so a subclass overrides
 * only the events it needs.
 */
package com.norvezo.bhshare.main.interfaces;

public abstract class TcpCallback<T> {
    public void success(){};
    public void returnData(T data){};
    public void disconnect(Exception e){};
    public void error(Exception e){};
}
