/*
 * Builds and posts the single ongoing VPN status notification, and turns traffic sizes and state
 * codes into display text. showNotification does nothing until setNotificationEnabled(true) has
 * been called and the StatusManager setting allows it. It then picks a title and icons from the
 * level, attaches an intent that opens the activity class set through setNotificationTarget, and
 * posts under one fixed id. When the caller is the VPN service, the same notification also puts
 * that service in the foreground.
 */
package co.mellevel.lib.helper;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.utils.StatusManager;
import co.mellevel.lib.vpnsdk.R;

import java.util.Locale;

public class NotificationHelper {

    /**
     * One id is used for every post, so each update replaces the previous notification and cancel
     * removes it.
     */
    private static final int NOTIFICATION_ID = 1000;

    /**
     * Starts false, so no notification appears before setNotificationEnabled(true).
     */
    private boolean notificationEnabled;

    private static Class notificationTarget;

    public void showNotification(Context context, String content, String ticker, int level) {
        if (!notificationEnabled || !StatusManager.getInstance().isNotificationEnabled(true)) return;

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Level 0 removes the notification instead of showing a disconnected one.
        if (level == 0) {
            notificationManager.cancel(NOTIFICATION_ID);
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        //applying state--based icon
        applyStateIcon(context, builder, level);

        builder.setContentText(content);
        // With the fixed id, only the first post alerts; later updates change the content
        // silently.
        builder.setOnlyAlertOnce(true);
        builder.setOngoing(true);
        builder.setColor(ContextCompat.getColor(context, R.color.notification_bg_color));

        //creating intent
        builder.setContentIntent(createContentIntent(context));
        builder.setWhen(0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            applyLollipopStyle(builder);
        }

        if (!TextUtils.isEmpty(ticker)) builder.setTicker(ticker);

        Notification notification = builder.build();

        notificationManager.notify(NOTIFICATION_ID, notification);
        // startForeground reuses the posted id, so the foreground notification and the updated one
        // are the same entry.
        if (context instanceof OpenVpnService) {
            ((OpenVpnService) context).startForeground(NOTIFICATION_ID, notification);
        }
    }

    public void setNotificationEnabled(boolean enabled) {
        notificationEnabled = enabled;
    }

    private PendingIntent createContentIntent(Context context) {
        try {

            // notificationTarget is static, so every helper instance opens the same activity
            // class; REORDER_TO_FRONT brings an existing instance of it forward.
            Intent intent = new Intent(context, notificationTarget);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            return PendingIntent.getActivity(context, 0, intent, 0);
        } catch (Exception e) {
            // On failure the notification is posted without a tap action.
            return null;
        }
    }


    public static void setNotificationTarget(Class clazz) {
        notificationTarget = clazz;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyLollipopStyle(NotificationCompat.Builder builder) {
        builder.setCategory(Notification.CATEGORY_SERVICE);
        builder.setLocalOnly(true);
    }

    private void applyStateIcon(Context context, NotificationCompat.Builder builder, int level) {
        int iconResId = 0;
        switch (level) {
            case 0: {
                builder.setContentTitle(context.getString(R.string.state_disconnected));
                // Icons are looked up by name in the app's own package; a missing drawable yields
                // 0 and then no icon is set.
                iconResId = context.getResources().getIdentifier("icon_vpn_status_disconnected", "drawable", context.getPackageName());
                break;
            }
            case 8: {
                builder.setContentTitle(context.getString(R.string.state_connected));
                iconResId = context.getResources().getIdentifier("icon_vpn_status_connected", "drawable", context.getPackageName());
                break;
            }
            default: {
                builder.setContentTitle(context.getString(R.string.state_connecting));
                iconResId = context.getResources().getIdentifier("icon_vpn_status_connecting", "drawable", context.getPackageName());
                break;
            }
        }

        if (iconResId > 0) {
            // From Lollipop on, the state drawable becomes the large icon and a separate small
            // icon is used; older versions use the state drawable as the small icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
                        iconResId);
                if (largeIcon != null) {
                    builder.setLargeIcon(largeIcon);
                }
                int smallIconRes = context.getResources().getIdentifier(
                        "icon_vpn_status_small", "drawable", context.getPackageName());
                if (smallIconRes > 0) {
                    builder.setSmallIcon(smallIconRes);
                }
            } else {
                builder.setSmallIcon(iconResId);
            }
        }
    }

    public static String formatSize(long size, boolean net) {
        if (net) {
            // Network sizes are bytes converted to bits and use decimal units; other sizes use
            // binary units. For example, 1500 bytes gives exp 1 and "1.5 KB", while 200 bytes with
            // net true gives 1600 bits, exp 1 and "1.6 kbit", with the decimal separator of the
            // default locale.
            size *= 8;
        }

        int divider = net ? 1000 : 1024;

        if (size < divider) {
            return size + (net ? " bit" : " B");
        }

        // exp is the whole number of divider powers in size, and it indexes the prefix string
        // starting from 1.
        int exp = (int) (Math.log(size) / Math.log(divider));

        String newSizeString = (net ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + "";

        String unit = "B";

        if (net) {
            unit = "bit";
        }

        return String.format(Locale.getDefault(), "%.1f %s%s", size / Math.pow(divider, exp), newSizeString, unit);
    }

    public String getStateText(Context context, int state) {
        // Codes other than 0, 5, 6, 7, 8 and 10 show the starting text.
        switch (state) {
            case 0: {
                return context.getString(R.string.state_disconnected);
            }
            case 10: {
                return context.getString(R.string.state_wait);
            }
            case 5: {
                return context.getString(R.string.state_connecting);
            }
            case 6: {
                return context.getString(R.string.state_auth);
            }
            case 7: {
                return context.getString(R.string.state_get_config);
            }
            case 8: {
                return context.getString(R.string.state_connected);
            }
            default: {
                return context.getString(R.string.state_starting);
            }
        }
    }
}
