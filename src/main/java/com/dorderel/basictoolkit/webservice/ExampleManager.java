/*
 * Example subclass that lazily keeps one shared manager and posts any request body to users/new,
 * delivering the response asynchronously through the caller's Callback.
 */
package com.dorderel.basictoolkit.webservice;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class ExampleManager extends BasicRestManager {

    private static ExampleManager eManager;

    public interface API {

        @POST("users/new")
        Call<Object> call(@Body Object request);
    }

    private static ExampleManager getManager() {
        // The manager is created on first use, so the Retrofit client is only built when call is
        // first made.
        if (eManager == null) {
            eManager = new ExampleManager();
        }
        return eManager;
    }

    /**
     * The system property "example.base.url" points the manager at another server.
     */
    @Override
    protected String getBaseUrl() {
        return System.getProperty("example.base.url", "https://203.0.113.1/api/");
    }

    public static void call(Object request, Callback<Object> callback) {
        getManager().getAPI().call(request).enqueue(callback);
    }

    private API getAPI() {
        // A fresh API proxy is built from the shared Retrofit on each call, since the interface is
        // not cached.
        return getManager().getRetrofit().create(API.class);
    }


}
