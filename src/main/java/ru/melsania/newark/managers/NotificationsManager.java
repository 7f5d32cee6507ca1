/*
 * Posts status-bar notifications for news or video items. sendNotification loads the item's image
 * asynchronously through the shared ImageLoader. When the load finishes or fails, it calls
 * generateNotification with either a scaled, rounded copy or the caller's fallback bitmap.
 * generateNotification takes the notification id from static counters and builds a tap intent that
 * opens the news pager for news or the link for videos. It adds sound and vibration from the
 * user's settings unless nightMode puts the current time inside the quiet interval.
 */
package ru.melsania.newark.managers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Calendar;
import java.util.GregorianCalendar;

import ru.melsania.newark.R;
import ru.melsania.newark.activity.NewsFullPagerActivity;
import ru.melsania.newark.utils.RoundedDrawable;

public class NotificationsManager {

    public static int NOTIFICATION_TYPE_NEWS = 1;
    public static int NOTIFICATION_TYPE_VIDEOS = 2;

    private Context context;
    private SettingsManager settingsManager;
    /**
     * These are static, so the counters persist across instances for the life of the process. News
     * ids start at 100 and video ids at 200.
     */
    private static int notificationId_news = 100;
    private static int notificationId_videos = 200;
    private NotificationManager notificationManager;

    public NotificationsManager(Context context) {
        this.context = context;
        settingsManager = new SettingsManager(context);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void sendNotification(
            final int type,
            final int id,
            final String img,
            final String text,
            final String link,
            final Bitmap img_fail
    ) {
        ImageLoader imageLoader = ImageLoader.getInstance();

        ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                // A failed download still posts the notification, with img_fail as the large icon.
                generateNotification(type, id, text, link, img_fail);
            }

            @Override
            public void onLoadingComplete(String s, View view, final Bitmap bitmap) {

                if (bitmap != null) {
                    generateNotification(type, id, text, link, scaleImage(bitmap, 64));
                } else {
                    generateNotification(type, id, text, link, img_fail);
                }


            }

            // A cancelled load posts no notification at all.
            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        };

        imageLoader.loadImage(img, imageLoadingListener);
    }

    /**
     * Crops the center to a square, scales it to the dp box and rounds the corners by 5 dp. With
     * 64 dp at density 2, a 300×200 image is cropped to 200×200 starting at x 50, then scaled by
     * 0.64 to 128×128.
     */
    private Bitmap scaleImage(Bitmap source, int boundBoxInDp)
    {
        Bitmap squareBitmap = null;
        if (source.getWidth()>=source.getHeight()){
            squareBitmap = Bitmap.createBitmap(
                    source,
                    (source.getWidth() - source.getHeight())/2,
                    0,
                    source.getHeight(),
                    source.getHeight());
        }else{
            squareBitmap = Bitmap.createBitmap(
                    source,
                    0,
                    (source.getHeight() - source.getWidth())/2,
                    source.getWidth(),
                    source.getWidth());
        }

        int width = squareBitmap.getWidth();
        int height = squareBitmap.getHeight();

        // Determine the constrained dimension, which determines both dimensions.
        float scale;
        float widthScale = (float) dpToPx(boundBoxInDp) / width;
        float heightScale = (float) dpToPx(boundBoxInDp) / height;
        if (widthScale <= heightScale) {
            scale = widthScale;
        } else {
            scale = heightScale;
        }

        // Create 2D transformation matrix in software for quality
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        // Use matrix transformation to create scaled bitmap
        RoundedDrawable roundedDrawable = new RoundedDrawable(Bitmap.createBitmap(squareBitmap,
                0 // starting x
                , 0 // starting y
                , width // x length
                , height // y height
                , matrix // transformation
                , true)); // filter
        roundedDrawable.setCornerRadius(dpToPx(5));
        return roundedDrawable.toBitmap();
    }

    private int dpToPx(int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round((float) dp * density);
    }

    private void generateNotification(int type, int id, String title, String link, Bitmap icon) {

        int notificationId;

        // The counter step is 1 when every notification should be kept and 0 otherwise. With 0,
        // each news post reuses id 100 (videos 200), so NotificationManager replaces the previous
        // one. With 1, ids run 101, 102 and so on, and each notification stays visible.
        if (settingsManager.getSyncNotificationAll()) {
            notificationId = 1;
        } else {
            notificationId = 0;
        }

        int notificationType = settingsManager.getNotificationType();

        Intent notificationIntent = new Intent();
        String ticker = context.getString(R.string.app_name);

        //News type notification
        if (type == NOTIFICATION_TYPE_NEWS) {
            ticker = ticker + " - новости.";

            notificationId_news+=notificationId;
            notificationId=notificationId_news;
            // The news id goes to NewsFullPagerActivity as the "id" extra, while videos open the
            // link with an ACTION_VIEW intent. Any other type keeps the empty Intent and an id of
            // 0 or 1.
            notificationIntent = new Intent(context, NewsFullPagerActivity.class).putExtra("id", id);
        }
        //Video type notification
        if (type == NOTIFICATION_TYPE_VIDEOS) {
            ticker = ticker + " - видео.";

            notificationId_videos+=notificationId;
            notificationId=notificationId_videos;
            notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        }

		// The notification id also serves as the PendingIntent request code. Extras alone do not
		// make pending intents distinct, so distinct request codes keep each notification's intent
		// separate.
		PendingIntent contentIntent =PendingIntent. getActivity(context,
                notificationId, notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK );
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.notification_small_icon)
                .setLargeIcon(icon)
                .setTicker(ticker)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(false)
                .setContentTitle(ticker)
                .setContentText(title); // Текст уведомления

        // Notification type 1 means sound, 2 means vibration and 3 means both. Type 3 is the
        // default in SettingsManager. The night-mode interval stays silent.
        if ((notificationType == 1 || notificationType == 3) && !nightMode()) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        Notification notify = builder.build();

        // Sound and vibration only outside the night-mode interval
        if (!nightMode()) {
            if (notificationType == 1 || notificationType == 3) {
                notify.defaults |= Notification.DEFAULT_SOUND;
            }
            if (notificationType == 2 || notificationType == 3) {
                notify.defaults |= Notification.DEFAULT_VIBRATE;
            }
        }

        // The flag is set on the built notification, after build, so tapping still dismisses it
        // even though setAutoCancel(false) was passed to the builder.
        notify.flags |= Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(notificationId, notify);
    }

    /**
     * Returns true only when night mode is enabled and the current time, in minutes since
     * midnight, falls strictly inside the quiet interval. An unset (0) start defaults to 23:00
     * (1380) and an unset end to 07:00 (420). Only the hour and minute of the stored timestamps
     * are read, so their date part has no effect.
     */
    private boolean nightMode() {

        boolean result = false;

        if (settingsManager.getNightMode()) {
            int time_start, time_end, time_now;

            Calendar calendar_start = new GregorianCalendar();
            if (settingsManager.getNightModeStart() != 0) {
                calendar_start.setTimeInMillis(settingsManager.getNightModeStart());
                time_start = calendar_start.get(Calendar.HOUR_OF_DAY) * 60 + calendar_start.get(Calendar.MINUTE);
            } else {
                time_start = 23 * 60;
            }

            Calendar calendar_end = new GregorianCalendar();
            if (settingsManager.getNightModeEnd() != 0) {
                calendar_end.setTimeInMillis(settingsManager.getNightModeEnd());
                time_end = calendar_end.get(Calendar.HOUR_OF_DAY) * 60 + calendar_end.get(Calendar.MINUTE);
            } else {
                time_end = 7 * 60;
            }

            Calendar calendar_now = new GregorianCalendar();
            time_now = calendar_now.get(Calendar.HOUR_OF_DAY) * 60 + calendar_now.get(Calendar.MINUTE);

            if (time_start < time_end && time_now > time_start && time_now < time_end) {
                result = true;
            }

            // A start later than the end means the interval wraps past midnight. With 1380 and
            // 420, 02:00 (120) is below the end and counts as night, while 12:00 (720) passes
            // neither test.
            if (time_start > time_end && (time_now > time_start || time_now < time_end)) {
                result = true;
            }
        }

        return result;
    }
}
