/*
 * Declares the single stats upload call, which posts a batch of events with the API key header.
 */
package com.calldorado.doralytics.sdk.network;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import stats.StatsRequest;

public interface StatsNetworkAPI {
    @POST("/v1/stats")
    Call<Void> sendEvent(@Header("x-api-key") String apiKey, @Body StatsRequest body);
}
