package model;

import com.calldorado.doralytics.sdk.base.SdkSettings;

import com.google.gson.annotations.SerializedName;

public class AppCredentials {

	/**
	 * Values are read from SdkSettings once, at construction. client_key holds the advertiser id
	 * and app_key holds the referrer.
	 */
	public AppCredentials() {
		SdkSettings settings = SdkSettings.INSTANCE;
		clientKey = settings.getAdvertiserId();
		appKey = settings.getReferrer();
	}

	@SerializedName("client_key")
	private final String clientKey;

	@SerializedName("app_key")
	private final String appKey;
}
