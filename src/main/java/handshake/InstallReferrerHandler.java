/*
 * Turns the outcome of an install referrer connection into a single REFERRER result or failure on
 * the shared callback. When setup succeeds, the referrer string is read from the client and passed
 * on. An unsupported feature is reported as a result with the fixed value "not_available". An
 * unavailable service or a dropped connection is reported as a failure.
 */
package handshake;

import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

public class InstallReferrerHandler implements InstallReferrerStateListener {
    private static final String TAG = "InstallReferrerHandler";

    /**
     * This client is read when setup succeeds, and its connection is ended after every setup
     * outcome, so it must be the client this listener was registered on.
     */
    public final InstallReferrerClient client;
    public final AnalyticsUtils.ResultCallback callback;

    public InstallReferrerHandler(InstallReferrerClient client, AnalyticsUtils.ResultCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        // A response code other than these three matches no case and calls the callback neither
        // way, but the connection is still ended below.
        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                try {
                    final String referrerUrl = client.getInstallReferrer().getInstallReferrer();
                    Log.d(TAG, "onInstallReferrerSetupFinished: referrer url = " + referrerUrl);
                    callback.onResult(ReferrerManager.DataType.REFERRER, referrerUrl);
                } catch (RemoteException e) {
                    // A RemoteException counts as a failure, so the referrer is asked for again.
                    e.printStackTrace();
                    callback.onFailure(ReferrerManager.DataType.REFERRER);
                }
                break;
            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                Log.d(TAG, "onInstallReferrerSetupFinished: API not available on the current Play Store app.");
                // This is reported through onResult, not onFailure, so the caller receives a
                // usable value when the feature is missing.
                callback.onResult(ReferrerManager.DataType.REFERRER, "not_available");
                break;
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                Log.d(TAG, "onInstallReferrerSetupFinished: Connection couldn't be established.");
                callback.onFailure(ReferrerManager.DataType.REFERRER);
                break;
        }
        // This runs after the switch, so the connection is ended whichever code arrived, including
        // after a RemoteException.
        client.endConnection();
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
        // A disconnect only reports failure. It does not call endConnection.
        callback.onFailure(ReferrerManager.DataType.REFERRER);
    }
}
