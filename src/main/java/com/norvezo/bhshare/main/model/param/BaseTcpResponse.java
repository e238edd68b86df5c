/*
 * Holds a message as a header byte array and a body byte array and concatenates them, header
 * first, in parse(). The setters and getters store and return the arrays as passed, and a null
 * part contributes no bytes.
 */
package com.norvezo.bhshare.main.model.param;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BaseTcpResponse {
    private byte[] headerByteArray;
    private byte[] bodyByteArray;

    public byte[] getHeaderByteArray(){
        return this.headerByteArray;
    };

    public byte[] getBodyByteArray(){
        return this.bodyByteArray;
    };

    public void setHeaderByteArray(byte[] _byte){
        this.headerByteArray = _byte;
    };

    public void setBodyByteArray(byte[] body) { this.bodyByteArray = body; };

    public byte[] parse() {

        int len = 0;
        if(this.headerByteArray != null){
            len += this.headerByteArray.length;
        }

        if(this.bodyByteArray != null){
            len += this.bodyByteArray.length;
        }
        // The size is the sum of the non-null lengths, so both puts fit exactly and the array is
        // full. The byte order set next does not change whole-array copies.
        ByteBuffer buffer = ByteBuffer.allocate(len);
        buffer.order(ByteOrder.BIG_ENDIAN);
        if(this.headerByteArray != null){
            buffer.put(this.headerByteArray);
        }
        if(this.bodyByteArray != null){
            buffer.put(this.bodyByteArray);
        }

        return buffer.array();
    }


}
