/*
 * Checks the notification module through HostExample. Each test gets a fresh host, posts JSON
 * option strings with it, and reads back what the shadow NotificationManager, service controller,
 * PowerManager and media player recorded. icon names the small-icon file that a post writes into
 * the cache dir, and the plain-post test checks that this file is not empty. Later tests reuse the
 * same path wherever an option needs an existing file.
 */
package com.fenverex.unipluginlearn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.PowerManager;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UniNotificationTest {
    /**
     * A new host per test instance, so service, lastId and received start empty in every test.
     */
    private final HostExample host = new HostExample();
    private final String icon = host.activity.getCacheDir() + "/" + Utils.UNI_NOTIFICATION_SMALL_ICON;

    private String post(String options) {
        return host.post(JSONObject.parseObject(options));
    }

    /**
     * Null when nothing with that id is active, which the cancel tests rely on.
     */
    private Notification posted(int id) {
        return shadowOf(host.notificationManager).getNotification(id);
    }

    /**
     * The style's class name as the builder stored it, for example
     * android.app.Notification$InboxStyle.
     */
    private String style(int id) {
        return posted(id).extras.getString(Notification.EXTRA_TEMPLATE);
    }

    @Test
    public void plainPostShowsTitleTextAndDefaultIcon() {
        // With no notificationId the post lands on id 1 in the default channel. The small icon is
        // a bitmap built from the cache file.
        assertEquals("success", post("{\"title\":\"Hi\",\"text\":\"there\"}"));
        Notification n = posted(1);
        assertEquals("Hi", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("there", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Icon.TYPE_BITMAP, n.getSmallIcon().getType());
        assertTrue(new File(icon).length() > 0);
        NotificationChannel channel = host.notificationManager.getNotificationChannel(n.getChannelId());
        assertEquals("uniNotification1", channel.getId());
        assertEquals("uniNotification", channel.getName());
        assertEquals("Android端的Notification的Uni插件", channel.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        // Default priority is high, in line with the channel's high importance.
        assertEquals(Notification.PRIORITY_HIGH, n.priority);
    }

    @Test
    public void addBatteryIgnoreAsksOnlyWhenNotExempt() {
        // With no exemption, the call opens the settings request for this package's own URI.
        assertEquals("已弹出白名单申请框", host.module.addBatteryIgnore());
        Intent asked = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
        assertEquals("package:com.fenverex.unipluginlearn", asked.getDataString());

        // Once the shadow PowerManager reports the package as exempt, the call returns the other
        // message and starts nothing.
        shadowOf(host.activity.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(host.activity.getPackageName(), true);
        assertEquals("本程序已经在电池优化白名单，无需添加", host.module.addBatteryIgnore());
        assertNull(shadowOf(host.activity).getNextStartedActivity());
    }

    @Test
    public void frontServicePostsForegroundAndCancelFrontStopsIt() {
        // isFrontService makes the module request FrontService, and the host starts it. The
        // service then goes foreground with id 4.
        post("{\"title\":\"F\",\"notificationId\":4,\"isFrontService\":true}");
        assertEquals(4, shadowOf(host.service.get()).getLastForegroundNotificationId());
        assertEquals("F", posted(4).extras.getString(Notification.EXTRA_TITLE));

        // cancelFront queues a stop, the host destroys the controller, and the foreground
        // notification goes away with it.
        assertEquals("success", post("{\"cancelFront\":true}"));
        assertNull(host.service);
        assertNull(posted(4));

        // After the process was killed, the system restarts the sticky service with no intent.
        Robolectric.buildService(FrontService.class).create().get().onStartCommand(null, 0, 1);
        // onStartCommand must accept a null intent and leave no notification behind.
        assertEquals(0, host.notificationManager.getActiveNotifications().length);
    }

    @Test
    public void cancelRemovesTheGivenIdAndCancelAllTheRest() {
        post("{\"title\":\"one\"}");
        post("{\"title\":\"two\",\"notificationId\":2}");
        post("{\"title\":\"three\",\"notificationId\":3}");
        // isCancel removes only the given id. Without notificationId it removes id 1 and leaves id
        // 3. isCancelAll then clears the rest.
        assertEquals("success", post("{\"isCancel\":true,\"notificationId\":2}"));
        assertNull(posted(2));
        post("{\"isCancel\":true}");
        assertNull(posted(1));
        assertNotNull(posted(3));
        assertEquals("success", post("{\"isCancelAll\":true}"));
        assertEquals(0, host.notificationManager.getActiveNotifications().length);
    }

    @Test
    public void cancelChecksRunInOrderAndPostNothing() {
        // When several cancel flags are set, only the first match in the order cancelFront,
        // isCancel, isCancelAll runs. cancelFront with isCancel leaves id 1. isCancel for id 5
        // with isCancelAll also leaves id 1, because isCancelAll never runs.
        post("{\"title\":\"kept\"}");
        post("{\"cancelFront\":true,\"isCancel\":true}");
        assertNotNull(posted(1));
        post("{\"isCancel\":true,\"notificationId\":5,\"isCancelAll\":true}");
        assertNotNull(posted(1));
        assertNull(shadowOf(host.activity.getApplication()).getNextStartedService());
    }

    @Test
    public void mediaActionReportsItsIndex() throws Exception {
        // Each btnArr entry adds one action, so two actions result. Pressing index 1 must make the
        // callback receive the integer 1.
        post("{\"isMedia\":true,\"inboxArr\":[\"a\"],\"btnArr\":[[\"" + icon + "\"],[\"" + icon + "\"]]}");
        assertEquals("android.app.Notification$MediaStyle", style(1));
        assertEquals(2, posted(1).actions.length);
        host.press("1");
        assertEquals(List.of(1), host.received);
    }

    @Test
    public void earlierMediaButtonsStillReportOncePerPress() throws Exception {
        // Both notifications have a button at index 1. Pressing the first notification's button
        // must reach the callback exactly once, not once per posted notification.
        post("{\"isMedia\":true,\"btnArr\":[[\"" + icon + "\"],[\"" + icon + "\"]]}");
        post("{\"isMedia\":true,\"notificationId\":2,\"btnArr\":[[\"" + icon + "\"],[\"" + icon + "\"]]}");
        host.lastId = 1;
        host.press("1");
        assertEquals(List.of(1), host.received);
    }

    @Test
    public void mediaStyleBuildsWithFewerThanThreeOrNoButtons() {
        // Building the content view from the recovered builder must not throw with a single
        // button. A post with no btnArr must still get MediaStyle.
        post("{\"isMedia\":true,\"btnArr\":[[\"" + icon + "\"]]}");
        Notification.Builder.recoverBuilder(host.activity, posted(1)).createContentView();
        post("{\"isMedia\":true,\"notificationId\":2}");
        assertEquals("android.app.Notification$MediaStyle", style(2));
    }

    @Test
    public void tapOpensTheAppAndReportsTheLatestClickStr() throws Exception {
        // A tap reports the clickStr of the latest post. Tapping notification 2 must report only
        // "second" and open the registered launcher Activity.
        post("{\"clickStr\":\"first\"}");
        post("{\"clickStr\":\"second\",\"notificationId\":2}");
        host.press("click");
        assertEquals(List.of("second"), host.received);
        Intent opened = shadowOf(host.activity.getApplication()).getNextStartedActivity();
        assertEquals("HostActivity", opened.getComponent().getClassName());
    }

    @Test
    public void missingFilesAreReportedInOrderAndNothingIsPosted() {
        // Files are checked in the order smallIcon, largeIcon, bigPicture, sound, and the first
        // missing path is returned in the message. Each case also sets a later missing file, which
        // must not be reported. Failed posts start no service and post nothing.
        assertEquals("smallIcon文件不存在: /no/s", post("{\"smallIcon\":\"/no/s\",\"largeIcon\":\"/no/l\"}"));
        assertEquals("largeIcon文件不存在: /no/l", post("{\"largeIcon\":\"/no/l\",\"bigPicture\":\"/no/b\"}"));
        assertEquals("bigPicture文件不存在: /no/b", post("{\"bigPicture\":\"/no/b\",\"sound\":\"/no/m\"}"));
        assertEquals("sound文件不存在: /no/m", post("{\"sound\":\"/no/m\"}"));
        assertNull(host.service);
        assertEquals(0, host.notificationManager.getActiveNotifications().length);
    }

    @Test
    public void everySetOptionReachesTheNotification() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The create listener captures each MediaPlayer the module makes, so the sound player's
        // state can be checked afterwards.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // priority -1 becomes PRIORITY_LOW. smallIconColorArr is read as alpha, red, green, blue,
        // so [255,255,0,0] gives Color.RED.
        post("{\"largeIcon\":\"" + icon + "\",\"badgeNumber\":7,\"priority\":-1,\"progressMax\":10,\"progressCurrent\":3,"
                + "\"isShowWhen\":true,\"when\":1234,\"timeoutAfter\":5000,\"category\":\"call\",\"autoCancel\":true,"
                + "\"smallIconColorArr\":[255,255,0,0],\"sound\":\"" + icon + "\"}");
        Notification n = posted(1);
        assertNotNull(n.getLargeIcon());
        assertEquals(7, n.number);
        assertEquals(Notification.PRIORITY_LOW, n.priority);
        assertEquals(10, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(3, n.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue(n.extras.getBoolean(Notification.EXTRA_SHOW_WHEN));
        assertEquals(1234, n.when);
        assertEquals(5000, n.getTimeoutAfter());
        assertEquals("call", n.category);
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(Color.RED, n.color);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    @Test
    public void laterStyleReplacesEarlier() {
        // Styles are applied as bigText, then bigPicture, then inboxArr, so when several are set
        // the last one wins. The final post ends as InboxStyle carrying both lines.
        post("{\"bigText\":\"t\"}");
        assertEquals("android.app.Notification$BigTextStyle", style(1));
        post("{\"bigText\":\"t\",\"bigPicture\":\"" + icon + "\"}");
        assertEquals("android.app.Notification$BigPictureStyle", style(1));
        post("{\"bigText\":\"t\",\"bigPicture\":\"" + icon + "\",\"inboxArr\":[\"a\",\"b\"]}");
        assertEquals("android.app.Notification$InboxStyle", style(1));
        assertEquals(2, posted(1).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
    }

    @Test
    public void channelIsCreatedOnlyWhenItsIdIsNew() {
        // The first post with id c creates the channel with its vibration pattern and light color
        // [255,0,255,0], which is green.
        post("{\"channelId\":\"c\",\"channelName\":\"first\",\"isVibration\":true,"
                + "\"vibrationPatternArr\":[0,100],\"lightColorArr\":[255,0,255,0]}");
        // Because channel c already exists, this post's name "second" is ignored, but the
        // notification still goes to channel c.
        post("{\"channelId\":\"c\",\"channelName\":\"second\"}");
        NotificationChannel channel = host.notificationManager.getNotificationChannel("c");
        assertEquals("first", channel.getName());
        assertTrue(channel.shouldVibrate());
        assertTrue(Arrays.equals(new long[] {0, 100}, channel.getVibrationPattern()));
        assertTrue(channel.shouldShowLights());
        assertEquals(Color.GREEN, channel.getLightColor());
        assertEquals("c", posted(1).getChannelId());
    }
}
