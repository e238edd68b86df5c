/*
 * Builds a request with header byte 0x05 and one of two fixed three-byte bodies, which differ only
 * in their last byte, 0x11 or 0x10.
 */
package com.norvezo.bhshare.main.model.param;

public class RequestUpDownScreen extends BaseTcpRequest {
    public void setHeader(){
        this.setHeaderByteArray( new byte[]{0x05} );
    }

    public void setBodyUpAction(){
        this.setBodyByteArray( new byte[]{0x00, 0x01, 0x11} );
    }

    public void setBodyDownAction(){
        this.setBodyByteArray( new byte[]{0x00, 0x01, 0x10} );
    }

}
