/*
 * Holds one Retrofit client for the config API, built once when the enum constant initializes,
 * with the base URL read from the dora.config.url system property or a built-in default.
 */
package com.calldorado.doralytics.sdk.network;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public enum ConfigNetwork {
    INSTANCE;
    public final ConfigNetworkAPI api;

    ConfigNetwork() {

        api = new Retrofit.Builder()
                .baseUrl(System.getProperty("dora.config.url", "https://config-api.sdk-backend.example"))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ConfigNetworkAPI.class);
    }
}
