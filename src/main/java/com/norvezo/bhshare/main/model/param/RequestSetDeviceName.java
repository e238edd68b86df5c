/*
 * Builds a request with header byte 0x05 and a body made of a two-byte length prefix, the tag 0x50
 * and the name encoded as UTF-8. setHeader and setBodyName each fill one part before parse() joins
 * them.
 */
package com.norvezo.bhshare.main.model.param;

import com.norvezo.bhshare.utils.ByteUtil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class RequestSetDeviceName extends BaseTcpRequest  {

    private static final String TAG = "RequestSetDeviceName";

    public void setHeader(){
        this.setHeaderByteArray( new byte[]{0x05} );
    }

    public void setBodyName(String _name){
        byte[] nameBytes = null;
        try{
            nameBytes = _name.getBytes("UTF-8");
        }catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }
        // The length counts the tag byte plus encoded bytes, not characters. A one-character name
        // such as "é" takes two UTF-8 bytes, so the prefix value is 3 and the buffer is 5 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(2 + 1 + nameBytes.length );
        buffer.put( ByteUtil.intToBytesOnLen2( 1 + nameBytes.length ) );
        buffer.put( new byte[]{0x50} );
        buffer.put( nameBytes );
        this.setBodyByteArray( buffer.array() );
    }
}
