/*
 * Gson request body carrying the client key and a fresh device snapshot.
 */
package payload;

import android.content.Context;

import com.calldorado.doralytics.sdk.base.SdkSettings;
import com.google.gson.annotations.SerializedName;

/**
 * Body for POST /client: the client key and the device snapshot, under the names that
 * PatchClientRequest uses.
 */
public class NewClientRequest {
    @SerializedName("client_key")
    private final String clientKey;
    @SerializedName("platform")
    private final PlatformModel platformModel;

    public NewClientRequest(Context context) {
        // The key is copied when the request is built, so SdkSettings.clientKey must already be
        // set by then.
        this.clientKey = SdkSettings.INSTANCE.clientKey;
        this.platformModel = new PlatformModel(context);
    }
}
