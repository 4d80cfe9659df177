/*
 * Result callback passed to the advertiser ID fetch in createClient; like DataSyncListener, it
 * stores and patches a result and re-flags the request on failure.
 */
package handshake;

import com.calldorado.doralytics.sdk.base.SdkSettings;

public class DefaultDataListener implements AnalyticsUtils.ResultCallback {

    @Override
    public void onResult(ReferrerManager.DataType type, String data) {
        ReferrerManager.storeAndPatch(type, data);
    }

    @Override
    public void onFailure(ReferrerManager.DataType type) {
       SdkSettings.INSTANCE.setRequestFlag(type, true);
    }
}
