package model;

import com.calldorado.doralytics.sdk.base.SdkSettings;

import com.google.gson.annotations.SerializedName;

public class AppCredentials {

	/**
	 * Values are read from SdkSettings once, at construction: the client key and the app key.
	 */
	public AppCredentials() {
		SdkSettings settings = SdkSettings.INSTANCE;
		clientKey = settings.clientKey;
		appKey = settings.appKey;
	}

	@SerializedName("client_key")
	private final String clientKey;

	@SerializedName("app_key")
	private final String appKey;
}
