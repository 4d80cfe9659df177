/*
 * Holds one Retrofit client for the stats API, built once on enum initialization, with the base
 * URL read from the dora.stats.url system property or a built-in default.
 */
package com.calldorado.doralytics.sdk.network;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public enum NetworkManager {
    INSTANCE;
    public final StatsNetworkAPI api;
    NetworkManager() {
        api = new Retrofit.Builder()
                .baseUrl(System.getProperty("dora.stats.url", "https://api.sdk-backend.example"))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(StatsNetworkAPI.class);
    }
}
