/*
 * Turns incoming push messages into system notifications that open the Splash screen. A message
 * with an action key is handled only when that action is TRIP_UPDATE. Its JSON data payload
 * supplies the title, text, request id and an optional status. A message with any other action is
 * dropped. A message without an action is shown only when its env value matches RestClient's
 * current environment label. It is saved to the user's notification store first and may get an
 * expanded picture or text style. Both paths post under notification id 0, so each new
 * notification replaces the previous one.
 */
package com.veldavel.ozonerider.network.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.veldavel.ozonerider.R;
import com.veldavel.ozonerider.Splash;
import com.veldavel.ozonerider.models.NotificationData;
import com.veldavel.ozonerider.network.RestClient;
import com.veldavel.ozonerider.storage.SharedPrefs;
import com.veldavel.ozonerider.storage.UserDatabaseHelper;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    public FirebaseMessagingService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d("FirebaseTest", "From: " + remoteMessage.getFrom());
        // Any failure while parsing or building, such as a missing key, is caught and logged, so a
        // bad message shows nothing and the service keeps running.
        try {
            if (remoteMessage.getData().containsKey("action")) {
                if (remoteMessage.getData().get("action").equalsIgnoreCase("TRIP_UPDATE")){
                    // The data value is itself a JSON string, parsed into a tree so its fields can
                    // be read by name.
                    JsonObject data = new Gson().fromJson(remoteMessage.getData().get("data"), JsonObject.class);
                    createTripNotification(data);
                }
            }else
                createNotification(remoteMessage.getNotification(), remoteMessage.getData());
        } catch (Exception e) {
            Log.e("notification", " " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    private void createTripNotification(JsonObject data) {
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent notificationIntent = new Intent(getApplicationContext(), Splash.class);
        notificationIntent.putExtra("LAUNCH_MODE", "N");
        // request_id is required. Without it, get returns null and the call throws, and the catch
        // in onMessageReceived logs that.
        notificationIntent.putExtra("id", data.get("request_id").getAsString());
        if (data.get("status")!=null)
            notificationIntent.putExtra("status", data.get("status").getAsString());

        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // Both paths use the request code "N".hashCode() with FLAG_UPDATE_CURRENT, so they share
        // one PendingIntent, and each new notification overwrites the extras of the previous one.
        PendingIntent mContentIntent = PendingIntent.getActivity(this,"N".hashCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = null;
        Notification.Builder builder = new Notification.Builder(getApplicationContext());
        // title and msg are required keys in the trip data. If either is missing, the call throws
        // before anything is posted.
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.wc_logo))
                .setSmallIcon(R.mipmap.wc_logo)
                .setContentTitle((data.get("title").getAsString()))
                .setContentText(data.get("msg").getAsString())
                .setAutoCancel(true)
                .setContentIntent(mContentIntent)
                .setSound(alarmSound);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int notificationId = 0;

        // Builder.build exists from Jelly Bean onward, and older devices take the getNotification
        // branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
            manager.notify(notificationId, notification);
        } else {
            notification = builder.getNotification(); // For Android 4.0 and lower.
            manager.notify(notificationId, notification);
        }
    }

    private void createNotification(RemoteMessage.Notification notice, Map<String, String> noticeData) {


        // For data-only messages the text comes from desc and title. A notification block, when
        // present, overrides both.
        String msg = noticeData.get("desc");
        String title = noticeData.get("title");

        if (notice != null) {
            msg = notice.getBody();
            title = notice.getTitle();
        }
        // env is required: a message without it throws. A message for another backend returns here
        // before anything is saved or shown. Example: with the test URL current, the label is T,
        // so a message whose env is L stops at this line.
        if (!noticeData.get("env").equals(RestClient.getCurrentEnvironment())){
            return;
        }

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        final NotificationData data = new NotificationData();
        data.setBody(msg);
        data.setTitle(title);
        // desc is stored from the data even when the displayed body came from the notification
        // block.
        data.setDesc(noticeData.get("desc"));
        data.setImg(noticeData.get("img"));
        data.setRequestId(noticeData.get("id"));
        data.setType(noticeData.get("type"));
        // The message is saved under the signed-in user's email before it is posted, so it is
        // stored even if building the notification fails later.
        UserDatabaseHelper userDatabaseHelper = UserDatabaseHelper.getInstance(getApplicationContext(), SharedPrefs.getInstance(getApplicationContext()).getEmail());
        userDatabaseHelper.saveNotification(data,getApplicationContext());


        Intent notificationIntent = new Intent(getApplicationContext(), Splash.class);
        // The message type also serves as the launch mode handed to Splash, whereas trip
        // notifications always pass N.
        notificationIntent.putExtra("LAUNCH_MODE", data.getType());
        notificationIntent.putExtra("id", noticeData.get("id"));
        if (noticeData.get("status")!=null)
            notificationIntent.putExtra("status", noticeData.get("status"));

        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        PendingIntent mContentIntent = PendingIntent.getActivity(this, "N".hashCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = null;
        Notification.Builder builder = new Notification.Builder(getApplicationContext());


        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.wc_logo))
                .setSmallIcon(R.mipmap.wc_logo)
                .setContentTitle(title)
                .setContentText(msg)
                .setAutoCancel(true)
                .setContentIntent(mContentIntent)
                .setSound(alarmSound);

        // Switching on a null String throws, so a message with no type key is saved but never
        // shown.
        switch (noticeData.get("type")) {
            // Only types N and O get an expanded style. Every other type keeps the plain collapsed
            // layout.
            case "N":
            case "O":
                if (noticeData.get("img") != null) {
                    // The image is downloaded synchronously before posting, and try-with-resources
                    // closes the stream. If the download or decode fails, the error is logged and
                    // the notification goes out without the picture.
                    try (InputStream image = new URL(noticeData.get("img")).openStream()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            builder.setStyle(new Notification.BigPictureStyle()
                                    .bigPicture(BitmapFactory.decodeStream(image))
                                    .setSummaryText(title))
                            ;
                        }
                    } catch (Exception e) {
                        Log.e("notification", " " + e.getLocalizedMessage());
                        e.printStackTrace();

                    }
                } else {
                    // Without an image, the full desc text becomes the expanded body.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        builder.setStyle(new Notification.BigTextStyle().bigText(noticeData.get("desc")));
                    }
                }
                break;

        }

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int notificationId = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
            manager.notify(notificationId, notification);
        } else {
            notification = builder.getNotification(); // For Android 4.0 and lower.
            manager.notify(notificationId, notification);
        }
    }


}
