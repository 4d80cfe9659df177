/*
 * JSON body for a client patch. The client key is fixed at construction, and callers set only the
 * field being patched; the unset fields stay null, which default Gson omits from the JSON.
 */
package payload;

import com.google.gson.annotations.SerializedName;

public class PatchClientRequest {
    @SerializedName("client_key")
    private final String clientKey;
    @SerializedName("advertiser_id")
    private String advertiserId;
    @SerializedName("referral")
    private String referral;
    @SerializedName("platform")
    private PlatformModel platformModel;

    public PatchClientRequest(String clientKey) {
        this.clientKey = clientKey;
    }

    public void setAdvertiserId(String advertiserId) {
        this.advertiserId = advertiserId;
    }

    public void setReferral(String referral) {
        this.referral = referral;
    }

    public void setPlatform(PlatformModel platformModel) {
        this.platformModel = platformModel;
    }
}
