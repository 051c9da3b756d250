/*
 * Drives the notification module through a Robolectric device the way the uni-app host would. The
 * constructor hands an Activity to the module and registers a launcher Activity for it. post calls
 * postNotification, then replays any FrontService stop or start the module asked for, and press
 * fires a posted notification's PendingIntent. State lasts across calls: service holds the running
 * FrontService controller between posts, lastId tells press which notification to use, and
 * received collects each callback value. run reads system properties to choose between
 * addBatteryIgnore and one or more posts, followed by an optional press.
 */
package com.fenverex.unipluginlearn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Does the uni-app host's part, with Robolectric as the device: hands an Activity to the module,
 * calls its JS methods, runs the FrontService starts they ask for and fires notification intents.
 * Run by hand: mvn -q test -Dtest=HostExample [-Dmethod=addBatteryIgnore] [-Doptions='{...}' or '[{...}, ...]']
 * [-Dexempt=true] [-Dpress=click|N]. The tests use it as their host too.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Built first, so every field below and the module's context share this one Activity and its
     * Application.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final UniNotification module = new UniNotification();
    final NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
    /** What the JS callback received. */
    final List<Object> received = new ArrayList<>();
    /**
     * Null until the module first asks to start FrontService. Later starts reuse it, so they get
     * onStartCommand on the same instance instead of a fresh create. It is cleared once a stop is
     * seen.
     */
    ServiceController<FrontService> service;
    /**
     * The id press looks up. post sets it from notificationId, or to 1 when that is absent, so a
     * test that wants an earlier notification must set it by hand.
     */
    int lastId;

    public HostExample() {
        // The module gets its Context through this instance, so it must be set before any module
        // call.
        module.mUniSDKInstance = new UniModule.Instance(activity);
        // The host app's launch Activity, which a tap on the notification opens.
        ComponentName launcher = new ComponentName(activity.getPackageName(), "HostActivity");
        // Registered with a MAIN/LAUNCHER filter so a lookup of the package's launch Activity
        // finds it. The tap test expects this class name as the opened component.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    /** Calls postNotification as the host does, then starts or stops FrontService as asked. */
    String post(JSONObject options) {
        // The shadow media player only plays sources it has info for. Registering the sound path
        // with a 1000 ms duration lets a sound option start playing.
        if (options.getString("sound") != null) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(options.getString("sound")),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        String result = module.postNotification(options, data -> {
            System.out.println("callback: " + data);
            received.add(data);
        });
        // A post with no notificationId is looked up as id 1, as the plain-post test confirms.
        lastId = options.getInteger("notificationId") != null ? options.getInteger("notificationId") : 1;
        // Checked before the start queue. A queued stop destroys the running controller and clears
        // service, so a start in the same post builds a new one. Each getNextStoppedService call
        // takes one queued stop.
        if (shadowOf(activity.getApplication()).getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
        // Robolectric only records startService calls. The service is therefore created here and
        // given onStartCommand with the recorded intent, flags 0 and startId 1.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        if (started != null) {
            if (service == null) {
                service = Robolectric.buildService(FrontService.class, started).create();
            }
            service.withIntent(started).startCommand(0, 1);
        }
        return result;
    }

    /** Sends the last notification's content intent ("click") or its action N, as a tap would. */
    void press(String what) throws PendingIntent.CanceledException {
        // Returns null for an id that is no longer active, so pressing after that id was cancelled
        // fails here.
        Notification notification = shadowOf(notificationManager).getNotification(lastId);
        // "click" selects the content intent. Any other value is parsed as an index into actions,
        // so a non-number or an index past the last action throws.
        PendingIntent intent = "click".equals(what) ? notification.contentIntent
                : notification.actions[Integer.parseInt(what)].actionIntent;
        intent.send();
        // Runs what the send queued on the main looper, so callbacks caused by the tap reach
        // received before press returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Prints each notification's channel name by looking up that channel's id, so every posted
     * notification's channel must exist.
     */
    void printNotifications() {
        for (StatusBarNotification posted : notificationManager.getActiveNotifications()) {
            Notification n = posted.getNotification();
            System.out.println("notification " + posted.getId() + ": channel " + n.getChannelId() + " ("
                    + notificationManager.getNotificationChannel(n.getChannelId()).getName() + "), title "
                    + n.extras.getString(Notification.EXTRA_TITLE) + ", text " + n.extras.getString(Notification.EXTRA_TEXT)
                    + ", style " + n.extras.getString(Notification.EXTRA_TEMPLATE) + ", actions "
                    + (n.actions == null ? 0 : n.actions.length) + ", foreground "
                    + ((n.flags & Notification.FLAG_FOREGROUND_SERVICE) != 0));
        }
    }

    @Test
    public void run() throws Exception {
        // Set before any module call, so both addBatteryIgnore and posts see the package as
        // exempt.
        if (Boolean.getBoolean("exempt")) {
            shadowOf(activity.getSystemService(PowerManager.class))
                    .setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        }
        if ("addBatteryIgnore".equals(System.getProperty("method"))) {
            System.out.println("returned: " + module.addBatteryIgnore());
            System.out.println("activity started: " + shadowOf(activity).getNextStartedActivity());
            return;
        }
        // Without -Doptions an empty object is posted. An array posts its elements in order, and
        // each element must be a JSON object for the cast below.
        Object options = JSON.parse(System.getProperty("options", "{}"));
        for (Object one : options instanceof JSONArray ? (JSONArray) options : List.of(options)) {
            System.out.println("returned: " + post((JSONObject) one));
            printNotifications();
        }
        // Runs after all posts, so it targets the lastId of the final post.
        if (System.getProperty("press") != null) {
            press(System.getProperty("press"));
            System.out.println("activity started: " + shadowOf(activity.getApplication()).getNextStartedActivity());
        }
    }
}
