/*
 * Holds static state shared by the module, the service and the receiver: the log tag, the two
 * broadcast action names, the default icon file name and the last JS callback. It also copies the
 * default small icon from the assets into the cache directory.
 */
package com.fenverex.unipluginlearn;

import android.content.Context;
import android.util.Log;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.FileOutputStream;
import java.io.InputStream;

public class Utils {
    // 日志标签
    public  static  final  String LOG_TAG = "uniPlugin";
    /**
     * Empty until FrontService.postNotification assigns the action names, which it does before
     * registering MediaReceiver.
     */
    public static String UNI_MEDIA_BROAD = "";
    public static String CLICK_BROAD = "";
    // 抽屉小图标名称
    public static final String UNI_NOTIFICATION_SMALL_ICON = "uniNotificationSmallIcon.png";
    /**
     * Overwritten by every postNotification call from JS, so broadcasts always reach the latest
     * callback.
     */
    public static UniJSCallback uniJSCallback;


    //复制抽屉图标到应用缓存目录
    public static void cpNotificationSmallIcon(Context context) {
        try {
            InputStream is = context.getAssets().open("img/" + UNI_NOTIFICATION_SMALL_ICON);
            // The target name matches the path that UniNotification checks for.
            FileOutputStream fos = new FileOutputStream(context.getCacheDir() + "/" + UNI_NOTIFICATION_SMALL_ICON);
            byte[] buffer = new byte[is.available()];
            is.read(buffer,0,buffer.length);
            fos.write(buffer,0,buffer.length);
            fos.flush();
            fos.close();
            is.close();
        } catch (Exception e) {
            // Failures are only logged. The caller finds no file and reports the missing
            // smallIcon.
            Log.e(LOG_TAG, "复制小图标失败: " + e.getMessage());
        }
    }

}
