/*
 * Builds a fixed request: header byte 0x05, then a body of a two-byte prefix for 2, the tag 0x51
 * and the value 0x01.
 */
package com.norvezo.bhshare.main.model.param;

import com.norvezo.bhshare.utils.ByteUtil;

import java.nio.ByteBuffer;

public class RequestSetMediaType extends BaseTcpRequest  {
    public void setHeader(){
        this.setHeaderByteArray( new byte[]{0x05} );
    }

    public void setBodyMediaType(){
        // Four bytes in all: two for the prefix, which counts only the tag and value bytes.
        ByteBuffer buffer = ByteBuffer.allocate(2 + 1 + 1);
        buffer.put( ByteUtil.intToBytesOnLen2( 2 ) );
        buffer.put( new byte[]{0x51} );
        buffer.put( new byte[]{0x01} );
        this.setBodyByteArray( buffer.array() );
    }
}
