package com.fenverex.unipluginlearn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UniNotificationTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final UniNotification module = new UniNotification();
    private final List<Object> received = new ArrayList<>();

    {
        module.mUniSDKInstance = new UniModule.Instance(activity);
    }

    /** Calls postNotification as the host does, then runs the FrontService start it asked for. */
    private String post(String options) {
        String result = module.postNotification(JSONObject.parseObject(options), received::add);
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        if (started != null) {
            Robolectric.buildService(FrontService.class, started).create().startCommand(0, 1);
        }
        return result;
    }

    private NotificationManager manager() {
        return activity.getSystemService(NotificationManager.class);
    }

    @Test
    public void plainPostShowsTitleTextAndDefaultIcon() {
        assertEquals("success", post("{\"title\":\"Hi\",\"text\":\"there\"}"));
        Notification n = shadowOf(manager()).getNotification(1);
        assertEquals("Hi", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("there", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("uniNotification1", n.getChannelId());
        assertEquals(android.graphics.drawable.Icon.TYPE_BITMAP, n.getSmallIcon().getType());
    }
}
