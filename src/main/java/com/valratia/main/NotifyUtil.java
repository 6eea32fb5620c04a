/*
 * Keeps one shared notification helper that callers configure through chained setters for title,
 * icon and click target. sendNotification then builds the notification and posts it. On Android O
 * and later, each build also registers a silent channel with the system before returning. Posting
 * always uses id 1, so a new notification replaces the previous one.
 */
package com.valratia.main;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class  NotifyUtil {
    /**
     * Created when the class initialises, so the constructor runs on the first access to
     * NotifyUtil.
     */
    private static NotifyUtil instance = new NotifyUtil();

    private String DEFAULT_CHANNEL_ID = "Swoshs_VPN";
    private String DEFAULT_CHANNEL_NAME;
    private NotificationManager manager;
    private Context context;
    Notification.Builder mainNotificationBuilder;
    private NotificationChannel channel;

    public static final String KEY_NOTIFICATION_CLICK = "key_notification_click";
    public static final String isFromReceiverKey = "isFromReceiver";

    String nodeName;
    String nodeType;
    int connectImage;
    int regionFlag;
    int typeIcon;

    PendingIntent connectPendingIntent;
    public void setConnectImage(int connectImage) {
        this.connectImage = connectImage;
    }

    public void setRegionFlag(int regionFlag) {
        this.regionFlag = regionFlag;
    }

    public void setTypeIcon(int typeIcon) {
        this.typeIcon = typeIcon;
    }

    public static NotifyUtil getInstance() {
        return instance;
    }

    final int mainNotificationID = 101;


    /**
     * Reads App.mAppContext, which must already be set when NotifyUtil is first accessed.
     */
    private NotifyUtil() {
        this.context = App.mAppContext;
        this.DEFAULT_CHANNEL_NAME = context.getString(R.string.notify_channel_name);
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel only exists in memory here; it is registered with the system in
            // BuildNotification.
            channel = new NotificationChannel(DEFAULT_CHANNEL_ID, DEFAULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);

        }
    }

    public void createMainNotification() {
    }


    public String getChannelId() {
        return DEFAULT_CHANNEL_ID;
    }

    public String getChannelName() {
        return DEFAULT_CHANNEL_NAME;
    }

    /**
     * Returns null unless title and message are non-null and iconid is non-zero. For example,
     * sendNotification("x") before setIcon has an icon of 0, so it builds nothing and returns
     * false. The content intent is whatever setPendingIntent last stored.
     */
    public Notification BuildNotification(String title, String message, int iconid) {

        Notification notification = null;

        if (title != null && message != null && iconid != 0) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification = (new Notification.Builder(context, DEFAULT_CHANNEL_ID)).setContentTitle(title).setContentText(message).setSmallIcon(iconid).setContentIntent(pendingIntent).build();
                if (manager != null && channel != null) {
                    // Channel settings are fixed once the system has created the channel, so
                    // clearing the sound only matters on the first registration.
                    channel.setSound(null, null);

                    manager.createNotificationChannel(channel);
                }
            } else {
                notification = (new Notification.Builder(context)).setContentTitle(title).setContentText(message).setSmallIcon(iconid).setContentIntent(pendingIntent).build();
            }
        }

        return notification;
    }

    public boolean sendNotification(String message) {
        // Uses the title and icon stored by setTitle and setIcon.
        return sendNotification(title, message, icon);
    }

    public boolean sendNotification(String title, String message, int iconid) {
        Notification notification = this.BuildNotification(title, message, iconid);
        if (notification != null) {

            // Reports success as soon as notify is called; a later post with id 1 replaces this
            // one.
            manager.notify(1, notification);
            return true;
        }
        return false;
    }

    private String title;
    private int icon;
    private PendingIntent pendingIntent;

    /**
     * Returns the shared instance so that setter calls can be chained.
     */
    public NotifyUtil setTitle(String titleString) {
        this.title = titleString;
        return instance;
    }

    public NotifyUtil setIcon(int iconId) {
        this.icon = iconId;
        return instance;
    }

    public NotifyUtil setPendingIntent(Class<?> clz) {
        Intent i = new Intent(context, clz);
        // A single-intent activity stack with request code 0. FLAG_IMMUTABLE sets the mutability
        // that newer Android versions require to be stated.
        this.pendingIntent = PendingIntent.getActivities(context, 0, new Intent[]{i}, PendingIntent.FLAG_IMMUTABLE);
        return instance;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

}
