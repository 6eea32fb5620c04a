/*
 * Posts one notification through NotifyUtil's builder chain and reads it back from Robolectric's
 * NotificationManager shadow. It checks the text, the content intent's immutability and the name
 * of the channel the notification was posted on.
 */
package com.valratia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotifyUtilTest {

    @Test
    public void sendNotificationPostsOnTheNamedChannel() {
        boolean sent = NotifyUtil.getInstance().setTitle("title").setIcon(R.drawable.ic_launcher)
                .setPendingIntent(MainActivity.class).sendNotification("message");

        NotificationManager manager = (NotificationManager) App.mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(sent);
        // The notification is looked up by id 1, the id sendNotification is expected to post
        // under.
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("message", notification.extras.getString(Notification.EXTRA_TEXT));
        // Android 12 and later refuse a PendingIntent that states no mutability
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        // The channel id is taken from the notification itself, so only the channel's shown name
        // is pinned, not its id.
        assertEquals(App.mAppContext.getString(R.string.notify_channel_name), manager.getNotificationChannel(notification.getChannelId()).getName());
    }
}
