/*
 * Builds a request whose header is the single byte 0x05. Its body is a two-byte length prefix, the
 * tag byte 0x52, then the id's bytes in the platform default charset.
 */
package com.norvezo.bhshare.main.model.param;

import com.norvezo.bhshare.utils.ByteUtil;

import java.nio.ByteBuffer;

public class RequestSetDeviceID extends BaseTcpRequest {
    public void setHeader(){
        this.setHeaderByteArray( new byte[]{0x05} );
    }

    public void setBodyId(String _id){
        byte[] idBytes = null;
        try{
            idBytes = _id.getBytes();
        }catch (Exception e){
            e.printStackTrace();
        }
        // For id "AB" the buffer is 5 bytes: the prefix from intToBytesOnLen2(3), since the tag
        // plus two id bytes make 3, then 0x52, then the two id bytes.
        ByteBuffer buffer = ByteBuffer.allocate(2 + 1 + idBytes.length );
        buffer.put( ByteUtil.intToBytesOnLen2( 1 + idBytes.length ) );
        buffer.put( new byte[]{0x52} );
        buffer.put( idBytes );
        this.setBodyByteArray( buffer.array() );
    }
}
