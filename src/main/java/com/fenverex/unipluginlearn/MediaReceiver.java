/*
 * Receives the media-button and click broadcasts fired by the notifications that FrontService
 * posts. It passes the button index or click string to the JS callback stored in Utils, then
 * unregisters itself. If no callback is stored it returns early and stays registered.
 */
package com.fenverex.unipluginlearn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MediaReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The "media" extra is read with default 0, so click broadcasts log 0 here.
        Log.i(Utils.LOG_TAG, "接收到广播, action: " + intent.getAction() + " - " + intent.getIntExtra("media", 0));
        if (Utils.uniJSCallback == null) {
            Log.i(Utils.LOG_TAG, "uniJSCallback为null，无法触发本次回调");
            return;
        }
        if (intent.getAction().equals(Utils.UNI_MEDIA_BROAD)) {
            int media = intent.getIntExtra("media", 0);
            // invokeAndKeepAlive keeps the callback usable, so later broadcasts can call it again.
            Utils.uniJSCallback.invokeAndKeepAlive(media);
        } else if (intent.getAction().equals(Utils.CLICK_BROAD)) {
            // 点击事件
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // 打开应用的启动Activity
            context.startActivity(launchIntent);
            // The app's launch activity is opened before JS receives the clickStr set on the
            // notification's content intent.
            Utils.uniJSCallback.invokeAndKeepAlive(intent.getStringExtra("clickStr"));
        }
        // 销毁当前，减少资源消费
        context.unregisterReceiver(this);
    }
}
