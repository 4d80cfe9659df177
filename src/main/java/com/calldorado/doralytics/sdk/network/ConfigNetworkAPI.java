/*
 * Declares the config backend calls used by the handshake code: creating a client, patching its
 * fields and fetching the latest config. Each returns a Retrofit Call that callers enqueue, and
 * each sends the API key in the x-api-key header.
 */
package com.calldorado.doralytics.sdk.network;

import config.ConfigResponse;
import payload.NewClientRequest;
import payload.PatchClientRequest;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ConfigNetworkAPI {
    /**
     * The leading slash makes each path resolve from the host root of the base URL.
     */
    @POST("/client")
    Call<Void> postNewClient(@Header("x-api-key") String apiKey,
                             @Body NewClientRequest body);

    @PATCH("/client")
    Call<Void> patchClient(@Header("x-api-key") String apiKey,
                           @Body PatchClientRequest body);

    /**
     * The path segment is the client key. currentkey carries the locally applied config version,
     * and appkey carries the app key.
     */
    @GET("/config/{CLIENT_KEY}")
    Call<ConfigResponse> getLatestConfig(@Header("x-api-key") String apiKey,
                                         @Path("CLIENT_KEY") String clientKey,
                                         @Query("currentkey") String configVersion,
                                         @Query("appkey") String appKey);

}
