/*
 * Runs one client socket on background threads. create connects on a new thread and reads a single
 * reply of up to 10240 bytes. It passes a trimmed copy to the callback and then starts a
 * five-second liveness timer. While this ip equals HomeFragment.LASTIP, the timer probes with an
 * urgent byte; on failure it reports the error, closes everything and calls create again. send
 * writes each request on its own thread, and disconnect shuts the streams, socket, timer and
 * connect thread.
 */
package com.norvezo.bhshare.utils;

import android.util.Log;

import com.norvezo.bhshare.main.fragment.HomeFragment;
import com.norvezo.bhshare.main.interfaces.TcpCallback;
import com.norvezo.bhshare.main.model.param.BaseTcpRequest;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class TcpConnection {
    private Socket socket;
    private DataInputStream input;
    private DataOutputStream out;
    private SenCallBack senCallBack;
    private String ip;
    private int port;
    private TcpCallback<byte[]> callback;
    private Thread createThread;
    private static final String TAG = "TcpConnection";
    private Timer timer;


    public TcpConnection(String ip, int port, TcpCallback<byte[]> callback) {
        this.ip = ip;
        this.port = port;
        this.callback = callback;
        Log.d(TAG, "TcpConnection: 初始时的Ip" + ip);
    }

    /**
     * 在新线程中创建TCP连接，并读取一次服务端返回的数据。
     */
    public void create() {
        createThread = new Thread(new Runnable() {
            public void run() {
                try {
                    byte[] data = new byte[10240];
                    Log.i(TAG, "连接后的" + ip + ":" + port);
                    socket = new Socket(ip, port);
                    input = new DataInputStream(socket.getInputStream());
                    out = new DataOutputStream(socket.getOutputStream());
                    // success fires as soon as the socket opens, before any data has arrived.
                    if (callback != null) {
                        callback.success();
                    }
                    // This is the only read in this class; bytes the server sends later are not
                    // consumed here.
                    int count = input.read(data);

                    // An end of stream (-1), an empty read or a reply starting with 0x00 ends the
                    // thread without delivering data or starting the liveness timer.
                    if (count <= 0 || data[0] == 0x00) {
                        return;
                    }
                    if (callback != null) {
                        callback.returnData(Arrays.copyOf(data, count));
                    }
                    Log.d(TAG, "isConnection");
                    isConnection();
                } catch (IOException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        Log.d(TAG, "error: 2重连中:" + e.getMessage());

                        callback.error(e);
                    }
                }


            }

        });
        createThread.start();

    }

    /**
     * 检查TCP是否处于连接状态
     */
    public void isConnection() {
        // Cancelling an earlier timer keeps a single probe schedule when create runs again after a
        // reconnect.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, "isCONNETCTION 最近IP: " + HomeFragment.LASTIP);
                // A connection whose ip is not the latest one recorded in HomeFragment.LASTIP
                // skips probing, but its timer stays scheduled.
                if (!ip.equals(HomeFragment.LASTIP)) {
                    return;
                }
                try {
                    // Sends one out-of-band byte; it throws once the link is found broken, and
                    // that drives the reconnect below.
                    socket.sendUrgentData(0);
                    Log.d(TAG, "isCONNETCTION:发送成功 " + ip);
                } catch (Exception ex) {

                    Log.i(TAG, "发送协议失败:" + ex.getMessage());
                    callback.error(ex);
                    Log.d(TAG, "isCONNETCTION:发送成功123: " + ip);
                    // disconnect cancels this timer from inside its own task. Timer lets the
                    // running task finish, so the sleep and create still execute, and a successful
                    // read in create starts a fresh timer.
                    disconnect();
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    create();
                    ex.printStackTrace();
                }
            }
        }, 0, 5000);
    }


    /**
     * Each call starts its own thread, so concurrent sends have no guaranteed order. Nothing is
     * written and no callback fires while socket or out is null, as before create connects or
     * after disconnect.
     */
    public void send(BaseTcpRequest tcp, SenCallBack senCallBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (socket != null && out != null) {
                    try {
                        // parse is called twice, once for the hex log and once for the write.
                        Log.i("zmd", "媒体类型" + ByteUtil.bytesToHexString(tcp.parse()));
                        out.write(tcp.parse());
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.i(TAG, "发送协议失败:" + e.getMessage());
                        senCallBack.error(e);
                        return;
                    } finally {
                        try {
                            out.flush();

                        } catch (IOException e) {
                            e.printStackTrace();
                            senCallBack.error(e);
                            Log.d(TAG, "走了回调2");
                            return;
                        }
                    }
                    Log.d(TAG, "走了回调1");

                    senCallBack.success();
                }
            }
        }).start();


    }

    /**
     * 关闭连接
     */
    public void disconnect() {
        // Does nothing while socket is null, including while create's thread has not yet assigned
        // it.
        if (socket != null) {
            try {
                if (!socket.isClosed()) {
                    try {
                        // Shutting down both directions first makes a pending read in the connect
                        // thread return before the streams are closed.
                        socket.shutdownOutput();
                        socket.shutdownInput();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    input.close();
                    out.close();
                    socket.close();
                    Log.d(TAG, "socket关闭成功");
                }
                // The timer is cancelled even when the socket was already closed.
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "这里异常:" + e.getMessage());
            }
            if (createThread.isAlive()) {
                if (createThread != null) {
                    try {
                        createThread.stop();
                        createThread = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Clearing these makes send a no-op until create connects again.
            socket = null;
            input = null;
            out = null;
        }
    }

    /**
     * Both methods are empty defaults, so callers override only the outcome they need; they run on
     * the send thread, not the UI thread.
     */
    public static abstract class SenCallBack {

        public void success() {

        }

        public void error(Exception e) {

        }
    }
}
