/*
 * Result callback for the install referrer fetch: a result is stored and patched to the backend,
 * while a failure marks the request as pending again.
 */
package handshake;

import com.calldorado.doralytics.sdk.base.SdkSettings;

public class DataSyncListener implements AnalyticsUtils.ResultCallback {

    @Override
    public void onResult(ReferrerManager.DataType type, String data) {
        ReferrerManager.storeAndPatch(type, data);
    }

    @Override
    public void onFailure(ReferrerManager.DataType type) {
        SdkSettings.INSTANCE.setRequestFlag(type, true);
    }
}
