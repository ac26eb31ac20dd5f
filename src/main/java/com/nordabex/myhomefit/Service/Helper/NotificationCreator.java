/*
 * Builds and caches the app's notifications, one per kind, each titled with the app name and
 * carrying its own text and channel. Each getter builds its notification only on the first call,
 * keeps it in a static field, and returns that same object on every later call, so all callers
 * share one instance. The connection, external-display and export notifications are ongoing and at
 * minimum priority. The two info notifications are dismissible and keep the builder's default
 * priority. The id getters pass through fixed ids from the application class for use when posting.
 */
package com.nordabex.myhomefit.Service.Helper;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.nordabex.myhomefit.MyHomeFIT;
import com.nordabex.myhomefit.R;

public class NotificationCreator
{
    /**
     * Static caches, one per kind, shared by all callers for the life of the process; nothing here
     * resets them, so a notification's text is fixed after its first build.
     */
    private static Notification notification;
    private static Notification notificationInfo;
    private static Notification notificationExport;
    private static Notification notificationExternDisplay;
    private static Notification notificationInfoExit;


    public NotificationCreator()
    {

    }

    /**
     * The context is read only on the first call, to build the notification and resolve its
     * strings; later calls ignore the argument and return the cached object.
     */
    public static Notification getNotification(Context context)
    {
        // Ongoing means the user cannot swipe it away; PRIORITY_MIN only ranks it on devices
        // without channels, where the channel's importance decides instead.
        if (notification == null) {
            notification = new NotificationCompat.Builder(context, MyHomeFIT.NOTIFICATION_CHANNEL_ID1_CONNECTION)
                    .setSmallIcon( R.drawable.ic_launcher_notification )
                    .setOngoing(true)
                    .setChannelId(MyHomeFIT.NOTIFICATION_CHANNEL_ID1_CONNECTION)
                    .setContentTitle( context.getString(R.string.app_name) )
                    .setContentText( context.getString(R.string.notification_text) )
                    .setPriority(Notification.PRIORITY_MIN)
                    .build();
        }

        return notification;
    }

    public static Notification getNotificationExternDisplay (Context context)
    {
        if (notificationExternDisplay == null) {
            notificationExternDisplay = new NotificationCompat.Builder(context, MyHomeFIT.NOTIFICATION_CHANNEL_ID3_EXTERN_DISPLAY)
                    .setSmallIcon( R.drawable.ic_launcher_notification )
                    .setOngoing(true)
                    .setChannelId(MyHomeFIT.NOTIFICATION_CHANNEL_ID3_EXTERN_DISPLAY)
                    .setContentTitle( context.getString(R.string.app_name) )
                    .setContentText( context.getString(R.string.notification_externdisplay_text) )
                    .setPriority(Notification.PRIORITY_MIN)
                    .build();
        }

        return notificationExternDisplay;
    }

    public static Notification getNotificationExport (Context context)
    {
        if (notificationExport == null) {
            notificationExport = new NotificationCompat.Builder(context, MyHomeFIT.NOTIFICATION_CHANNEL_ID2_EXPORT)
                    .setSmallIcon( R.drawable.ic_launcher_notification )
                    .setOngoing(true)
                    .setChannelId(MyHomeFIT.NOTIFICATION_CHANNEL_ID2_EXPORT)
                    .setContentTitle( context.getString(R.string.app_name) )
                    .setContentText( context.getString(R.string.notification_externdisplay_text) )
                    .setPriority(Notification.PRIORITY_MIN)
                    .build();
        }

        return notificationExport;
    }


    /**
     * Not ongoing and with no priority set, so it can be dismissed and uses the builder's default
     * priority, unlike the three notifications above.
     */
    public static Notification getNotificationInfo (Context context)
    {
        if (notificationInfo == null) {
            notificationInfo = new NotificationCompat.Builder(context, MyHomeFIT.NOTIFICATION_CHANNEL_ID1_CONNECTION)
                    .setSmallIcon( R.drawable.ic_launcher_notification )
                    .setOngoing(false)
                    .setChannelId(MyHomeFIT.NOTIFICATION_CHANNEL_ID1_CONNECTION)
                    .setContentTitle( context.getString(R.string.app_name) )
                    .setContentText( context.getString(R.string.notification_info_text) )
                    .build();
        }

        return notificationInfo;
    }

    public static Notification getNotificationInfoExit(Context context)
    {
        if (notificationInfoExit == null) {
            notificationInfoExit = new NotificationCompat.Builder(context, MyHomeFIT.NOTIFICATION_CHANNEL_ID1_CONNECTION)
                    .setSmallIcon( R.drawable.ic_launcher_notification )
                    .setOngoing(false)
                    .setChannelId(MyHomeFIT.NOTIFICATION_CHANNEL_ID1_CONNECTION)
                    .setContentTitle( context.getString(R.string.app_name) )
                    .setContentText( context.getString(R.string.notification_info_exit_text) )
                    .build();
        }

        return notificationInfoExit;
    }

    /**
     * Posting any notification under an id already shown replaces the shown one rather than adding
     * a second.
     */
    public static int getNotificationId ()
    {
        return MyHomeFIT.NOTIFICATION_ID;
    }

    public static int getNotificationIdExternDisplayId()
    {
        return MyHomeFIT.NOTIFICATION_EXTERNDISPLAY_ID;
    }
}
