/*
 * Lazily builds one shared Retrofit service on the first request and reuses it for every later
 * call, so the base URL and client settings in place at that moment hold for the life of the
 * process. Each request first passes a body-level logging interceptor and then one that adds an
 * Authorization header from the stored auth token. The base URL comes from the ozonerider.backend
 * system property and defaults to the production address. getCurrentEnvironment turns that URL
 * into a one-letter label, which the push message handler compares against each message's env
 * value.
 */
package com.veldavel.ozonerider.network;

import android.content.Context;

import com.veldavel.ozonerider.service.RestService;
import com.veldavel.ozonerider.storage.SharedPrefs;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestClient {
    public static final String BaseUrl_TestServer = "https://testapi.ride-service.example/";
    public static final String BaseUrl_ProductionServer = "https://api.ride-service.example/";
    /**
     * Read once when the class loads. Changing it after getRestService has run does not affect the
     * service already built.
     */
    public static String currentUrl = System.getProperty("ozonerider.backend", BaseUrl_ProductionServer);
    static RestService restService;

    public static Retrofit retrofit;
    private static SSLContext sslContext;


    public static String getServerBaseUrl(Context context) {
        return SharedPrefs.getInstance(context).getServerUrl();
    }

    public static void setServerBaseUrl(Context context, String url) {
        SharedPrefs.getInstance(context).setServerUrl(url);
    }
    public static RestService getRestService(final Context context) {

        // The anonymous interceptor below captures the context from this first call, and it keeps
        // using that context to read the token for every later request.
        if (restService == null) {
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            // Added before the auth interceptor, so it runs first and logs each request as it
            // looks before the Authorization header is attached.
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

            OkHttpClient.Builder httpClient = new OkHttpClient().newBuilder();


            // The client waits 10 seconds between bytes read and 5 seconds to open a connection.
            httpClient.readTimeout(10, TimeUnit.SECONDS);
            httpClient.connectTimeout(5, TimeUnit.SECONDS);
            httpClient.addInterceptor(interceptor);

            httpClient.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = null;
                    try {

                        // a missing token throws here and the request goes out without the header
                        String authToken = "bearer ".concat(SharedPrefs.getInstance(context).getAuthToken());

                        if (authToken != null && !authToken.isEmpty()) {
                            request = chain.request().newBuilder().addHeader("Authorization", authToken).build();
                        } else {
                            request = chain.request().newBuilder().build();
                        }
                    } catch (Exception ex) {
                        request = chain.request();
                    }
                    // Sent once: a failure of the call itself goes back to the caller.
                    return chain.proceed(request);

                }
            });

                OkHttpClient client = httpClient.build();


                // RetrofitStringConverter is registered before Gson, so Retrofit asks it first for
                // each type and only falls back to Gson for types it declines.
                retrofit = new Retrofit.Builder().baseUrl(currentUrl)
                        .client(client)
                        .addConverterFactory(new RetrofitStringConverter())
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();

                restService = retrofit.create(RestService.class);

        }

        return restService;

    }

    public static String getCurrentEnvironment() {
        // Returns L for the production URL, T for the test URL and U for anything else. The match
        // is exact, so a URL that differs only by a trailing slash gives U.
        return (currentUrl.equals(BaseUrl_ProductionServer)) ? "L" : (currentUrl.equals(BaseUrl_TestServer) ? "T" : "U");
    }
}
