/*
 * Sends the device's Firebase messaging token to the backend in two cases. One is when Firebase
 * reports a refreshed token. The other is when updateToken forces a new token by deleting the
 * instance id on a background task. Both paths end in sendRegistrationToServer, which calls the
 * shared RestClient service with the context held in a static field. A refresh-triggered send
 * therefore uses whatever context updateToken stored last, and that is null if updateToken has
 * never run.
 */
package com.veldavel.ozonerider.network.fcm;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.veldavel.ozonerider.network.RestClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FCMInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "FirebaseInstanceID";
    private static Context context;


    @Override
    public void onTokenRefresh() {
        sendToken();
    }

    private static void sendToken() {
        // getToken can return null while a token is still being issued, and the check below then
        // skips the send.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token received");

        if (refreshedToken != null && !refreshedToken.isEmpty()) {
            sendRegistrationToServer(refreshedToken);

        }
    }

    public static void updateToken(Context context) {
        // Stored for later sends, including ones triggered by onTokenRefresh, which has no context
        // of its own to pass along.
        FCMInstanceIDService.context = context;
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Deleting the instance id makes Firebase drop the current token so a fresh
                    // one is issued. A failure is only logged, and the flow goes on with whatever
                    // token exists.
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (Exception e) {
                    Log.e("instanceid-delete", " " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
                FirebaseInstanceId.getInstance().getToken();
                sendToken();

                return null;
            }
        };
        // Runs doInBackground off the main thread, because deleting the instance id is a blocking
        // call.
        task.execute();

    }

    private static void sendRegistrationToServer(String token) {
        // Asynchronous. Both callbacks only log, so a failed upload is not retried here.
        RestClient.getRestService(context).updateFCMToken(token).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                if (response.isSuccessful()) {
                    Log.d("SendFCMToken:", response.body().toString());
                } else {
                    Log.e("SendFCMToken", " " + response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                Log.e("SendFCMToken", " " + t.getLocalizedMessage());
            }
        });
    }
}
