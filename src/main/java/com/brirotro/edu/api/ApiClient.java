/*
 * Builds Retrofit ApiService instances that reach the API host through OkHttp with a 15-second
 * connect timeout. On API 21 and up, the clients accept only TLS 1.2 with three AES-128-GCM cipher
 * suites, and older devices keep OkHttp's default connection specs. A lazily created singleton
 * holds the service from createServiceWithInterceptor, which adds an APP header to every request.
 * getApiService returns that cached service, or builds it on first use. createApiService builds a
 * service without the header and does not cache it.
 */
package com.brirotro.edu.api;

import android.os.Build;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.TlsVersion;

import retrofit2.Retrofit;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

public class ApiClient {

    private ApiService retrofit;
    private static ApiClient instance;
    /**
     * Despite its name this is a ConnectionSpec, used by the intercepted client. It matches the
     * spec that createApiService builds locally.
     */
    private ConnectionSpec httpClient = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
            .tlsVersions(new TlsVersion[]{TlsVersion.TLS_1_2})
            .cipherSuites(CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256)
            .build();

    /**
     * The address of an API or ad host that the code names: the given one, unless the setting
     * "edu.api.host" points every such host at another server.
     */
    public static String host(String given) {
        return System.getProperty("edu.api.host", given);
    }

    public static ApiClient getInstance() {
        if (instance == null) {
            // Created on the first call and kept in the static field afterwards.
            instance = new ApiClient();
        }

        return instance;
    }

    public ApiService createApiService() {
        ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(new TlsVersion[]{TlsVersion.TLS_1_2})
                .cipherSuites(CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256)
                .build();

        OkHttpClient client;
        if (Build.VERSION.SDK_INT >= 21)
            client = new OkHttpClient.Builder().connectionSpecs(Collections.singletonList(spec)).connectTimeout(15, TimeUnit.SECONDS).build();
        else
            client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).build();

        return new Retrofit.Builder()
                .baseUrl(host("https://api.schoolapp.example"))
                .client(client)
                .build()
                .create(ApiService.class);
    }

    /**
     * Each call replaces the cached service, so every later getApiService caller gets this new
     * instance.
     */
    public ApiService createServiceWithInterceptor() {

        OkHttpClient client;
        if (Build.VERSION.SDK_INT >= 21)
            client = new OkHttpClient.Builder()
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Interceptor.Chain chain) throws IOException {
                            // Adds the fixed APP header to each request, then passes the rebuilt
                            // request on down the chain.
                            return chain.proceed(chain.request().newBuilder().addHeader("APP", "com.example.schoolapp").build());
                        }
                    })
                    .connectionSpecs(Collections.singletonList(httpClient))
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .build();
        else
            client = new OkHttpClient.Builder()
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Interceptor.Chain chain) throws IOException {
                            return chain.proceed(chain.request().newBuilder().addHeader("APP", "com.example.schoolapp").build());
                        }
                    }).connectTimeout(15, TimeUnit.SECONDS)
                    .build();

        retrofit = new Retrofit.Builder()
                .baseUrl(host("https://api.schoolapp.example"))
                .client(client)
                .build()
                .create(ApiService.class);

        return retrofit;
    }

    public ApiService getApiService() {

        // The first use builds and caches the intercepted service. Later calls return the same
        // one.
        if (retrofit == null) {
            return createServiceWithInterceptor();
        }

        return retrofit;
    }

}
