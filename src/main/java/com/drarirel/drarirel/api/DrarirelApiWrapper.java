/*
 * Process-wide holder of three Retrofit service proxies: an older API and a Google geocoding API
 * on default clients, and API2 on an OkHttp client that adds stored cookies to each request and
 * saves the Set-Cookie values of responses. The API2 base URL is taken from the base_urls string
 * array at AppData's endpoint index. resetEndpoints rebuilds only that proxy so a changed index
 * takes effect; a caller still holding an earlier getApi2 result keeps the old URL. Both
 * interceptors read and write cookies through SharedPrefUtils using the context from the first
 * getInstance call.
 */
package com.drarirel.drarirel.api;

import android.content.Context;

import com.drarirel.drarirel.AppData;
import com.drarirel.drarirel.R;
import com.drarirel.drarirel.shared.utils.SharedPrefUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class DrarirelApiWrapper
{
    private static final String TAG = DrarirelApiWrapper.class.getSimpleName();
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile DrarirelApiWrapper instance;

    private Context context;
    private DrarirelAPI api;
    private DrarirelAPI2 api2;
    private GoogleAPI gapi;

    /**
     * Returns null while no instance exists and context is null; once the instance is created, the
     * argument is ignored.
     */
    public static DrarirelApiWrapper getInstance(Context context)
    {
        if ((instance == null) && (context != null))
        {
            synchronized (DrarirelApiWrapper.class)
            {
                if (instance == null)
                {
                    instance = new DrarirelApiWrapper(context);
                }
            }
        }

        return instance;
    }

    /**
     * The interceptor fields are instance initializers, which run before this body, so they are
     * already set when the client below adds them.
     */
    private DrarirelApiWrapper(Context context)
    {
        this.context = context;

        // Init old api
        api = new Retrofit.Builder()
                .baseUrl(context.getString(R.string.base_url))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(DrarirelAPI.class);

        // Init new api
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();

        //add interceptor for logging
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // BASIC logs request and response lines only, not headers or bodies.
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        // Create OkHttpClient
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(requestInterceptor)
                .addInterceptor(responseInterceptor)
                .build();

        AppData appData = AppData.getInstance();
        // The endpoint index must lie within this array, or indexing throws
        // ArrayIndexOutOfBoundsException.
        String[] urls = context.getResources().getStringArray(R.array.base_urls);

        api2 = new Retrofit.Builder()
                .baseUrl(urls[appData.getEndpointIndex()])
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(client)
                .build()
                .create(DrarirelAPI2.class);


        gapi = new Retrofit.Builder()
                .baseUrl(context.getString(R.string.google_maps_url))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(GoogleAPI.class);
    }

    /**
     * Rebuilds api2 with a fresh client from the current endpoint index, while api and gapi keep
     * their instances; the context argument is used only to read the URL array.
     */
    public void resetEndpoints(Context context)
    {
        // Init new api
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();

        //add interceptor for logging
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        // Create OkHttpClient
        OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(interceptor)
            .addInterceptor(requestInterceptor)
            .addInterceptor(responseInterceptor)
            .build();

        AppData appData = AppData.getInstance();
        String[] urls = context.getResources().getStringArray(R.array.base_urls);

        api2 = new Retrofit.Builder()
            .baseUrl(urls[appData.getEndpointIndex()])
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(client)
            .build()
            .create(DrarirelAPI2.class);
    }

    private Interceptor requestInterceptor = new Interceptor()
    {
        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException
        {
            Request original = chain.request();
            Request.Builder requestBuilder = original.newBuilder();

            // Each stored cookie becomes its own Cookie header; a null list and null entries are
            // skipped.
            List<String> cookies = SharedPrefUtils.getCookies(context);

            if (cookies != null)
            {
                for (String cookie : cookies)
                {
                    if (cookie != null)
                    {
                        requestBuilder.addHeader("Cookie", cookie);
                    }
                }
            }

            Request request = requestBuilder.build();

            return chain.proceed(request);
        }
    };

    private Interceptor responseInterceptor = new Interceptor()
    {
        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException
        {
            Request originalRequest = chain.request();
            okhttp3.Response originalResponse = chain.proceed(originalRequest);

            // headers(name) returns every Set-Cookie value, unlike Headers.get, which keeps only
            // the last one.
            if (!originalResponse.headers("Set-Cookie").isEmpty())
            {
                List<String> newCookies = new ArrayList<>();

                for (String cookie : originalResponse.headers("Set-Cookie"))
                {
                    newCookies.add(cookie);
                }

                int cookieCount = SharedPrefUtils.getCookies(context).size();

                // Stored cookies are replaced only when the response sets at least as many as are
                // stored: with 2 stored, a response setting 1 leaves them, and one setting 3
                // replaces all of them.
                if (newCookies.size() >= cookieCount)
                {
                    SharedPrefUtils.setCookies(context, newCookies);
                }
            }

            return originalResponse;
        }
    };

    public DrarirelAPI getApi()
    {
        return api;
    }

    public DrarirelAPI2 getApi2()
    {
        return api2;
    }

    public GoogleAPI getGapi()
    {
        return gapi;
    }
}
