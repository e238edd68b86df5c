/*
 * Android service that keeps itself in the foreground with an ongoing notification; tapping the
 * notification opens LancherActivity. Each onStartCommand builds the notification, creating its
 * channel first on API 26 and later, and then calls startForeground. The service asks to be
 * recreated after the system kills it, and it starts itself again from onDestroy.
 */
package com.norvezo.bhshare.main.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.norvezo.bhshare.R;
import com.norvezo.bhshare.main.activity.LancherActivity;

/*
    app存活通知
 */
public class AliveService extends Service {
    private final String TAG = "AliveService";

    public AliveService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started use is supported, so a bindService call ends in this exception.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder = new Notification.Builder(this.getApplicationContext()); //获取一个Notification构造器
        Intent nfIntent = new Intent(this, LancherActivity.class); //点击后跳转的界面，可以设置跳转数据
        // From API 26 a foreground notification needs an existing channel; this is the one
        // LancherActivity also creates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("subscribe", "订阅消息", NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId("subscribe");
        }

        // Request code 0 and flags 0 mean a repeated start gets back any matching PendingIntent
        // that already exists.
        builder.setContentIntent(PendingIntent.getActivity(this, 0, nfIntent, 0)) // 设置PendingIntent
                .setSmallIcon(R.drawable.ic_launcher_background) // 设置状态栏图标(小图标)，前台通知必须有
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher_background)) // 设置下拉列表中的图标(大图标)
                .setContentTitle("程序运行中") // 设置下拉列表里的标题
                .setContentText("程序运行中") // 设置上下文内容
                .setWhen(System.currentTimeMillis()); // 设置该通知发生的时间

        Notification notification = builder.build(); // 获取构建好的Notification
        // Assigning replaces the whole defaults field rather than adding to it, so only the
        // default sound applies.
        notification.defaults = Notification.DEFAULT_SOUND; //设置为默认的声音
        // Every start posts under the same id 110, so repeated starts update one notification
        // instead of adding new ones.
        startForeground(110, notification);
        Log.d(TAG, "onStartCommand: ");
        // START_STICKY asks the system to recreate the service after killing it; the intent may
        // then be null, and this method never reads it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the service therefore leads straight to a new start and another onStartCommand.
        Intent intent = new Intent(getApplicationContext(), AliveService.class);
        startService(intent);
        Log.e(TAG, "AliveService---->onDestroy,停止服务");

    }
}
