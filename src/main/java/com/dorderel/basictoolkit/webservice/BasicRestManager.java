/*
 * Builds one Retrofit instance per manager at construction time, from hook methods that subclasses
 * override: the base URL (required), the JSON converter, an optional extra interceptor and the
 * logging level. createRetrofit places the optional interceptor ahead of an HTTP logger on a new
 * OkHttp client. getRetrofit then hands out the result so subclasses can create their API
 * interfaces from it.
 */
package com.dorderel.basictoolkit.webservice;

import android.content.Context;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class BasicRestManager {

    protected Retrofit mRetrofit;
    protected Context mContext;

    /**
     * The hooks run from this constructor before any subclass field initializers, so overrides
     * must not depend on subclass fields.
     */
    public BasicRestManager() {
        mRetrofit = createRetrofit();
    }

    /**
     * mContext is assigned before createRetrofit runs, so overrides can read it here; the
     * no-argument constructor leaves it null.
     */
    public BasicRestManager(Context context) {
        this.mContext = context;
        mRetrofit = createRetrofit();
    }

    public Retrofit getRetrofit() {
        return mRetrofit;
    }

    protected GsonConverterFactory getGsonFactory() {
        return GsonConverterFactory.create();
    }

    protected HttpLoggingInterceptor.Level getLoggingLevel() {
        // NONE keeps the logger silent; override it to log request lines, headers or bodies.
        return HttpLoggingInterceptor.Level.NONE;
    }

    protected Interceptor getInterceptor() {
        return null;
    }

    protected HttpLoggingInterceptor getHttpLoggingInterceptor() {

        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor(

                new HttpLoggingInterceptor.Logger() {
                    @Override public void log(String message) {

                    }
                });


        return null;
    }

    private Retrofit createRetrofit() {
        OkHttpClient.Builder okbuilder = new OkHttpClient.Builder();
        Interceptor interceptor = getInterceptor();
        if (interceptor!=null) {
            okbuilder.interceptors().add(interceptor);
        }
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(getLoggingLevel());

        okbuilder.interceptors().add(logging);

        return new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .addConverterFactory(getGsonFactory())
                .client(okbuilder.build())
                .build();
    }

    protected abstract String getBaseUrl();

}
