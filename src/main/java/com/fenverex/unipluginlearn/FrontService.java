package com.fenverex.unipluginlearn;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Arrays;

/**
 * Started service that turns a JSON-encoded NotificationParam into a posted notification. Binding
 * is not supported, so it is only reached through startService.
 */
public class FrontService extends Service {
    public FrontService() {}
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
    @Override
    public void onCreate() {
        super.onCreate();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(Utils.LOG_TAG, "前台服务启动");
        // A sticky service that the system restarts after its process was killed gets no intent,
        // so there is nothing to post.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        // The extra is the JSON string that UniNotification.postNotification stores under
        // "jsonObject". It is parsed back into a NotificationParam here.
        String jsonObjectStr = intent.getStringExtra("jsonObject");
        JSONObject jsonObject = JSONObject.parseObject(jsonObjectStr);
        NotificationParam notificationParam = JSONObject.toJavaObject(jsonObject, NotificationParam.class);
        postNotification(getApplicationContext(), notificationParam);
        return super.onStartCommand(intent, flags, startId);
    }

    // The MediaReceiver registered by the last post, replaced by the next one.
    private static MediaReceiver mediaReceiver;

    /**
     * Builds and posts one notification. Each call also registers a new MediaReceiver in place of
     * the last one, which unregisters itself after its first broadcast.
     */
    public void postNotification(Context context, NotificationParam notificationParam) {
        /*
         * 初始化
         * */
        Utils.UNI_MEDIA_BROAD = "uniNotification.media";
        Utils.CLICK_BROAD = "uniNotification.click";
        // 媒体广播注入
        IntentFilter intentFilter = new IntentFilter();
        // The action names are assigned just above. Utils starts them empty, so they must be set
        // before this filter is built and before MediaReceiver compares against them.
        intentFilter.addAction(Utils.UNI_MEDIA_BROAD);
        intentFilter.addAction(Utils.CLICK_BROAD);
        // The receiver is not exported, so only this app's broadcasts arrive. The intents below
        // set this package explicitly so they reach it. Only one is registered at a time, so one
        // broadcast calls back once.
        if (mediaReceiver != null) {
            try {
                context.unregisterReceiver(mediaReceiver);
            } catch (IllegalArgumentException e) {
                // 已在收到广播后自行注销
            }
        }
        mediaReceiver = new MediaReceiver();
        ContextCompat.registerReceiver(context, mediaReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // 通知ID设置
        int notificationId = notificationParam.notificationId != null ? notificationParam.notificationId : 1;
        /*
         * 实例化NotificationManagerCompat
         * */
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
         /*
        * 设置通知渠道
        * */
        if (notificationManagerCompat.getNotificationChannelCompat(notificationParam.channelId) == null) {
            // 渠道不存在，创建
            Log.i(Utils.LOG_TAG, "没有指定渠道，创建");
            // 渠道属性
            NotificationChannelCompat.Builder channelCompatBuilder = new NotificationChannelCompat.Builder(notificationParam.channelId, notificationParam.channelPriority);
            // Channel settings apply only when the channel id is new. A later call with the same
            // channelId but a different name, vibration or light keeps the first channel's
            // settings.
            channelCompatBuilder.setShowBadge(true);
            channelCompatBuilder.setName(notificationParam.channelName);
            channelCompatBuilder.setDescription(notificationParam.channelDesc);
            channelCompatBuilder.setVibrationEnabled(notificationParam.isVibration);
            if (notificationParam.vibrationPatternArr != null) {
                channelCompatBuilder.setVibrationPattern(notificationParam.vibrationPatternArr);
            }
            if (notificationParam.lightColorArr != null) {
                channelCompatBuilder.setLightsEnabled(true);
                // lightColorArr needs at least four values in alpha, red, green, blue order, each
                // 0–255. For example, [255, 255, 0, 0] gives opaque red.
                channelCompatBuilder.setLightColor(Color.argb(notificationParam.lightColorArr[0], notificationParam.lightColorArr[1], notificationParam.lightColorArr[2], notificationParam.lightColorArr[3]));
            }
            // 创建渠道
            notificationManagerCompat.createNotificationChannel(channelCompatBuilder.build());
        }
        /*
         * 构建通知属性
         * */
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationParam.channelId)
                .setContentTitle(notificationParam.title)
                .setContentText(notificationParam.text);
        // 设置通知优先权
        builder.setPriority(notificationParam.priority);
        // 设置图标
        builder.setSmallIcon(IconCompat.createWithBitmap(BitmapFactory.decodeFile(notificationParam.smallIcon)));
        // 设置大图
        if (notificationParam.largeIcon != null) {
            builder.setLargeIcon(BitmapFactory.decodeFile(notificationParam.largeIcon));
        }
        // 设置文本
        if (notificationParam.bigText != null) {
            // Each setStyle replaces the previous style, so when several are given the last one
            // wins: media over inbox, inbox over bigPicture, bigPicture over bigText.
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationParam.bigText));
        }
        // 设置图片
        if (notificationParam.bigPicture != null) {
            // Passing null to bigLargeIcon hides the large icon while the picture is expanded.
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(BitmapFactory.decodeFile(notificationParam.bigPicture)).bigLargeIcon(null));
        }
        // 设置徽标
        if (notificationParam.badgeNumber != null) {
            builder.setNumber(notificationParam.badgeNumber);
        }
        // 设置点击事件
        Intent intent = new Intent();
        intent.setAction(Utils.CLICK_BROAD);
        intent.setPackage(context.getPackageName());
        intent.putExtra("clickStr", notificationParam.clickStr);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);
        // 设置进度条
        if (notificationParam.progressMax != null) {
            Log.i(Utils.LOG_TAG, notificationParam.progressMax + ", " + notificationParam.progressCurrent + ", " + notificationParam.progressAnimation);
            // progressCurrent and progressAnimation are unboxed here, so both must be non-null
            // whenever progressMax is set. progressAnimation defaults to false.
            builder.setProgress(notificationParam.progressMax, notificationParam.progressCurrent, notificationParam.progressAnimation);
        }
        // 设置是否显示时间
        if (notificationParam.isShowWhen != null) {
            builder.setShowWhen(notificationParam.isShowWhen);
        }
        // 自定义时间
        if (notificationParam.when != null) {
            builder.setWhen(notificationParam.when);
        }
        // 自动取消时间
        if (notificationParam.timeoutAfter != null) {
            builder.setTimeoutAfter(notificationParam.timeoutAfter);
        }
        // 设置分类（游戏，语音，音频。。。。）
        if (notificationParam.category != null) {
            builder.setCategory(notificationParam.category);
        }
        // 设置小图标颜色
        if (notificationParam.smallIconColorArr != null) {
            builder.setColorized(true);
            // This uses the same four-value alpha, red, green, blue layout as lightColorArr.
            builder.setColor(Color.argb(notificationParam.smallIconColorArr[0], notificationParam.smallIconColorArr[1], notificationParam.smallIconColorArr[2], notificationParam.smallIconColorArr[3]));
        }
        // 设置inbox
        if (notificationParam.inboxArr != null) {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            for (String inbox : notificationParam.inboxArr) {
                inboxStyle.addLine(inbox);
            }
            builder.setStyle(inboxStyle);
        }

        // 显示媒体样式
        if (notificationParam.isMedia) {
            // 显示操作按钮，最多三个
            for (int i = 0; i < notificationParam.btnArr.length; i++) {
                // 设置意图
                PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(context, i, new Intent().setAction(Utils.UNI_MEDIA_BROAD).setPackage(context.getPackageName()).putExtra("media", i), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // Request code i keeps each button's PendingIntent distinct, and the receiver
                // reports i back to JS as the button index. btnArr[i][0] is the icon file path and
                // btnArr[i][1], when given, the action title; else the path is the title too.
                builder.addAction(new NotificationCompat.Action.Builder(
                        IconCompat.createWithBitmap(BitmapFactory.decodeFile(notificationParam.btnArr[i][0])),
                        notificationParam.btnArr[i][notificationParam.btnArr[i].length > 1 ? 1 : 0],
                        mediaPendingIntent).build());
            }
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            // The compact view shows the actions at indices 0, 1 and 2, as many as there are.
            builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(Arrays.copyOf(new int[] {0, 1, 2}, Math.min(3, notificationParam.btnArr.length))));
        }
        // 设置自动关闭
        if (notificationParam.autoCancel) {
            builder.setAutoCancel(true);
        }
        // 设置声音
        if (notificationParam.sound != null) {
            // The sound is played directly by MediaPlayer while the notification is built,
            // separately from any channel sound, and released when it ends or fails to load. Only
            // IOException is caught.
            MediaPlayer mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(notificationParam.sound);
                mediaPlayer.prepare();
                mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                mediaPlayer.start();
            } catch (IOException e) {
                mediaPlayer.release();
                Log.e(Utils.LOG_TAG, "音频设置失败");
            }
        }

        /*
         * 通知
         * */
        if (notificationParam.isFrontService) {
            // 前台通知
            startForeground(notificationId, builder.build());
        } else {
            // 普通通知
            notificationManagerCompat.notify(notificationId, builder.build());
        }
    }
}
