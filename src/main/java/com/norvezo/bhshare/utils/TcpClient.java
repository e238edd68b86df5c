/*
 * Keeps a single TCP connection for the whole process and turns a matching reply into an
 * EventRtmpUrl event. getInstance builds the singleton lazily with double-checked locking on a
 * volatile field. createConnection closes any earlier TcpConnection first, so only one is held at
 * a time. Parsed data goes to the default EventBus, not to the caller, while error and success are
 * passed on to the caller's callback.
 */
package com.norvezo.bhshare.utils;

import android.util.Log;

import com.norvezo.bhshare.main.interfaces.TcpCallback;
import com.norvezo.bhshare.main.model.event.EventRtmpUrl;

import org.greenrobot.eventbus.EventBus;

public class TcpClient {
    private TcpConnection connection;
    private static volatile TcpClient client;
    private static final String TAG = "TcpClient";

    private TcpClient() {

    }

    public static TcpClient getInstance() {
        if (client == null) {
            synchronized (TcpClient.class) {
                if (client == null) {
                    client = new TcpClient();
                }
            }
        }
        return client;
    }

    /**
     * callback may be null; then only the EventBus post can happen.
     */
    public void createConnection(String ip, int port, TcpCallback callback) {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }

        connection = new TcpConnection(ip, port, new TcpCallback<byte[]>() {
            @Override
            public void returnData(byte[] data) {
                // Accepts only packets longer than three bytes that start with 5 and have 0x51 at
                // index 3; bytes 1 and 2 carry a length. The check below keeps len - 1 within the
                // bytes after the four-byte header, so a 10-byte packet allows len up to 7, and
                // len 0 is rejected.
                if (data.length > 3 && data[0] == 5 && data[3] == 0x51) {
                    int len = ByteUtil.byteArrayToUnsignedInt(new byte[]{data[1], data[2]});
                    if (len < 1 || len - 1 > data.length - 4) {
                        return;
                    }
                    byte[] url = ByteUtil.subBytes(data, 4, len - 1);
                    // Decoded with the platform default charset.
                    String m3u8 = new String(url);
                    EventRtmpUrl msg = new EventRtmpUrl();
                    msg.setUrl(m3u8);
                    EventBus.getDefault().post(msg);
                }
            }

            @Override
            public void error(Exception e) {
                if (callback != null) {
                    Log.d(TAG, "error: 1重连中" + e.getMessage());

                    callback.error(e);
                }
            }

            @Override
            public void success() {
                if (callback != null) {
                    callback.success();
                }
            }

            // Disconnect notifications are ignored here.
            @Override
            public void disconnect(Exception e) {

            }
        });
        connection.create();

    }

    /**
     * ip and port are not used; whichever connection is current is closed.
     */
    public void disconnect(String ip, int port) {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    /**
     * ip and port are not used; returns the current connection, which is null before
     * createConnection or after disconnect.
     */
    public TcpConnection getConnection(String ip, int port) {


        return connection;
    }
}
