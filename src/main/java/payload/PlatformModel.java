/*
 * Collects device platform data (SIM MCC and MNC, OS label, API level, model, manufacturer,
 * locale) for the client patch body. The constructor gathers the values, compares them with the
 * copy in the doraPlatform preferences to set the PLATFORM patch flag, then overwrites that copy.
 * Building an instance therefore writes to both those preferences and SdkSettings.
 */
package payload;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.calldorado.doralytics.sdk.base.SdkSettings;
import com.google.gson.annotations.SerializedName;

import handshake.MccMncResolver;
import handshake.ReferrerManager;
import handshake.SimInfo;

import java.util.Locale;

public class PlatformModel {
    @SerializedName("os")
    private final String os;
    @SerializedName("os_version")
    private final String osVersion;
    @SerializedName("mcc")
    private final Integer mcc;
    @SerializedName("mnc")
    private final Integer mnc;
    @SerializedName("model")
    private final String deviceModel;
    @SerializedName("manufacturer")
    private final String deviceManufacturer;
    @SerializedName("locale")
    private final String locale;

    /**
     * compareWithStored must run before storePlatform; in the other order the stored values would
     * already match and a change would never be flagged.
     */
    public PlatformModel(Context context) {
        SimInfo simInfo = MccMncResolver.resolveMccMnc(context);
        this.mcc = simInfo.getMcc();
        this.mnc = simInfo.getMnc();
        this.os = "Android SDK";
        this.locale = localeFrom(context);
        this.osVersion = getOsVersion();
        this.deviceModel = getDeviceModel();
        this.deviceManufacturer = getDeviceManufacturer();
        this.compareWithStored(context);
        this.storePlatform(context);
    }

    public final String getDeviceModel() {
        return Build.MODEL;
    }

    public final String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * Returns the locale string such as en_US, or null when resources, configuration or locale is
     * missing or the string is empty.
     */
    public final String localeFrom(Context context)
    {
        Resources resources = context.getResources();
        if (resources != null)
        {
            Configuration configuration = resources.getConfiguration();
            if (configuration != null)
            {
                Locale locale = configuration.locale;
                if (locale != null)
                {
                    String localeStr = locale.toString();
                    if (!localeStr.isEmpty())
                    {
                        return localeStr;
                    }
                }
            }
        }
        return null;
    }

    /**
     * API level as text, e.g. 33 becomes "33".
     */
    public final String getOsVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * Sets the PLATFORM patch flag to true if any stored field differs from the current one and to
     * false otherwise, replacing any earlier value. Model and manufacturer are not compared.
     */
    public final void compareWithStored(Context context) {
        boolean flag = false;
        SharedPreferences preferences = context.getSharedPreferences("doraPlatform", Context.MODE_PRIVATE);
        SdkSettings sdkSettings = SdkSettings.INSTANCE;
        int storedMcc = preferences.getInt("mcc", 0);
        int storedMnc = preferences.getInt("mnc", 0);
        String storedOs = preferences.getString("os", "0");
        String storedLocale = preferences.getString("locale", "0");
        String storedOsVersion = preferences.getString("osVersion", "0");
        // 0 and "0" are the defaults when a key is absent, so they mean nothing stored yet; the
        // current value is saved and not counted as a change. Example: stored mcc 310 against
        // current 311 sets the flag.
        if (storedMcc == 0) {
            preferences.edit().putInt("mcc", mcc).apply();
        } else {
            // mcc unboxes here, so the comparison is numeric.
            if (storedMcc != mcc) {
                flag = true;
            }
        }
        if (storedMnc == 0) {
            preferences.edit().putInt("mnc", mnc).apply();
        } else {
            if (storedMnc != mnc) {
                flag = true;
            }
        }
        if (storedOs.equals("0")) {
            preferences.edit().putString("os", os).apply();
        } else {
            if (!storedOs.equals(os)) {
                flag = true;
            }
        }
        if (storedLocale.equals("0")) {
            // A null locale passed to putString removes the key, so the next run again finds "0";
            // a stored locale against a null current one counts as a change.
            preferences.edit().putString("locale", locale).apply();
        } else {
            if (!storedLocale.equals(locale)) {
                flag = true;
            }
        }
        if (storedOsVersion.equals("0")) {
            preferences.edit().putString("osVersion", osVersion).apply();
        } else {
            if (!storedOsVersion.equals(osVersion)) {
                flag = true;
            }
        }
        sdkSettings.setPatchFlag(ReferrerManager.DataType.PLATFORM, flag);
    }

    public final void storePlatform(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("doraPlatform", Context.MODE_PRIVATE);
        preferences.edit().putInt("mcc", mcc)
                .putInt("mnc", mnc)
                .putString("os", os)
                .putString("locale", locale)
                .putString("osVersion", osVersion).apply();
    }

}
