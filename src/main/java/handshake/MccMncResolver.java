/*
 * Works out the device's mobile country and network codes and returns them as integers in a
 * SimInfo. resolveMccMnc first splits the current network operator string. On Android 10 and later
 * with phone-state permission, it then scans the active subscriptions. As a last step it maps the
 * configuration locale's country through getMccFromCountryCode. Each later step runs only while
 * the country code is still null, and the locale step never supplies a network code. Both strings
 * are parsed at the end, and a value that is missing or not numeric leaves its field null.
 */
package handshake;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no state, so every call repeats the whole lookup from the start.
 */
public class MccMncResolver {
    private static final String TAG = "MccMncResolver";

    /**
     * Resolve the MCC and MNC (Mobile Country Code and Network Code) for the device.
     * Uses a layered approach: TelephonyManager → SubscriptionManager → Locale fallback.
     *
     * @param context The application context.
     * @return A {@link SimInfo} object containing MCC and MNC values.
     */
    public static SimInfo resolveMccMnc(Context context) {
        // mcc doubles as the "found" flag, because every later step tests only mcc. An mnc set
        // alongside a null mcc is carried through to the end.
        String mcc = null;
        String mnc = null;

        // Approach 1: TelephonyManager
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service goes straight to the subscription step.
        if (manager != null) {
            String networkOperator = manager.getNetworkOperator();
            // The operator string is split after its first three characters. For example, "12345"
            // gives mcc "123" and mnc "45". A string of three characters or fewer is ignored, so
            // this step never leaves an empty mnc.
            if (networkOperator != null && networkOperator.length() > 3) {
                mcc = networkOperator.substring(0, 3);
                // substring(3) takes everything after the country part, so mnc may have two or
                // three digits depending on the string's length.
                mnc = networkOperator.substring(3);
            }
        }

        // Approach 2: SubscriptionManager (Android 10+) if Approach 1 failed
        if (mcc == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The subscription list is read only when READ_PHONE_STATE is granted. Without it this
            // step is skipped and the locale decides the country code.
            boolean hasPermission = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;

            if (hasPermission) {
                SubscriptionManager subscriptionManager =
                        (SubscriptionManager) context.getSystemService(SubscriptionManager.class);

                // A null service skips the scan and leaves mcc null for the locale step.
                if (subscriptionManager != null) {
                    // A null or empty list leaves mcc null, so the locale lookup below takes over.
                    List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();

                    if (subscriptionInfoList != null && !subscriptionInfoList.isEmpty()) {
                        // Entries are scanned in list order. The first entry with a non-null MCC
                        // whose carrier name is not "No service" (compared ignoring case) ends the
                        // loop.
                        for (SubscriptionInfo info : subscriptionInfoList) {
                            String tempCc = info.getMccString();
                            String tempNc = info.getMncString();

                            // A "No service" entry is only logged. There is no continue, so
                            // control falls through to the assignment below and that entry's codes
                            // are kept unless a later entry replaces them.
                            if (tempCc != null && info.getCarrierName() != null
                                    && info.getCarrierName().toString().equalsIgnoreCase("No service")) {
                                Log.i(TAG, "Trying next MCC");
                            } else if (tempCc != null) {
                                // mnc is taken together with mcc even when it is null. A null mnc
                                // simply becomes a null field after parsing.
                                mcc = tempCc;
                                mnc = tempNc;
                                break;
                            }
                            // keep the last candidate in case no better one follows
                            mcc = tempCc;
                            // Every pass that does not break overwrites both values, so without a
                            // break the final pair comes from the last entry. If that entry's MCC
                            // is null, any earlier "No service" candidate is lost and the locale
                            // step runs.
                            mnc = tempNc;
                        }
                    }
                }
            }
        }

        // Approach 3: Resolve MCC from locale country code as last resort
        if (mcc == null) {
            // The country comes from the app's resource configuration, not from the SIM. It is
            // lower-cased to match the map keys.
            String countryCode = context.getResources().getConfiguration().locale.getCountry().toLowerCase();
            // Only the MCC comes from the locale. mnc keeps whatever the earlier steps left, which
            // may be null or may come from a subscription whose MCC was null.
            mcc = getMccFromCountryCode(countryCode);
        }

        // Boxed Integers let "unknown" be returned as null instead of as a number.
        Integer parsedMcc = null;
        Integer parsedMnc = null;

        try {
            if (mcc != null) {
                // Parsing drops leading zeros. For example, "05" and "005" both become 5, so the
                // digit count of a code is not kept in the result.
                parsedMcc = Integer.parseInt(mcc);
            }
        } catch (NumberFormatException e) {
            // A non-numeric value is only logged. parsedMcc stays null and the method still
            // returns normally.
            Log.d(TAG, "e: = " + e);
        }

        // mnc is parsed in its own try block, so a bad mnc does not discard a good mcc, and the
        // reverse.
        try {
            if (mnc != null) {
                parsedMnc = Integer.parseInt(mnc);
            }
        } catch (NumberFormatException e) {
            Log.d(TAG, "e: = " + e);
        }

        // Either field, both or neither may be null in the returned object, so readers of SimInfo
        // must check each one.
        SimInfo simInfo = new SimInfo();
        simInfo.mcc = parsedMcc;
        simInfo.mnc = parsedMnc;
        return simInfo;
    }

    /**
     * Map ISO 3166-1 alpha-2 country codes to Mobile Country Codes (MCC).
     *
     * @param countryCode Two-letter country code (lowercase).
     * @return The MCC as a string, or null if not found.
     */
    private static String getMccFromCountryCode(String countryCode) {
        // The map is rebuilt on every call and discarded afterwards. It holds only country codes,
        // so the locale step can never supply a network code.
        Map<String, String> countryMccMap = new HashMap<>();

        // Lookup is by exact key, so only a lowercase two-letter country code can match. Any other
        // form finds nothing.
        countryMccMap.put("ru", "250");
        countryMccMap.put("mt", "278");
        countryMccMap.put("bm", "350");
        countryMccMap.put("es", "214");
        countryMccMap.put("sd", "634");
        countryMccMap.put("gd", "352");
        countryMccMap.put("gt", "704");
        countryMccMap.put("au", "505");
        countryMccMap.put("gf", "742");
        countryMccMap.put("kp", "467");
        countryMccMap.put("st", "626");
        countryMccMap.put("ml", "610");
        countryMccMap.put("ai", "365");
        countryMccMap.put("py", "744");
        countryMccMap.put("sl", "619");
        countryMccMap.put("jp", "440");
        countryMccMap.put("kn", "356");
        countryMccMap.put("aw", "363");
        countryMccMap.put("nc", "546");
        countryMccMap.put("kg", "437");
        countryMccMap.put("tz", "640");
        countryMccMap.put("ck", "548");
        countryMccMap.put("vn", "452");
        countryMccMap.put("pl", "260");
        countryMccMap.put("eg", "602");
        countryMccMap.put("sg", "525");
        // Some codes are stored with a null value. get returns null for these exactly as for codes
        // that are absent, so the caller cannot tell them apart and mcc stays null either way.
        countryMccMap.put("io", null);
        countryMccMap.put("sm", "292");
        countryMccMap.put("il", "425");
        countryMccMap.put("bw", "652");
        countryMccMap.put("kr", "450");
        countryMccMap.put("uz", "434");
        countryMccMap.put("eh", null);
        countryMccMap.put("an", "362");
        countryMccMap.put("gi", "266");
        countryMccMap.put("bh", "426");
        countryMccMap.put("mk", "294");
        countryMccMap.put("bj", "616");
        countryMccMap.put("gb", "234");
        countryMccMap.put("jo", "416");
        countryMccMap.put("gm", "607");
        countryMccMap.put("tl", "514");
        countryMccMap.put("cy", "280");
        countryMccMap.put("gr", "202");
        countryMccMap.put("is", "274");
        countryMccMap.put("li", "295");
        countryMccMap.put("to", "539");
        countryMccMap.put("cf", "623");
        countryMccMap.put("cm", "624");
        countryMccMap.put("cz", "230");
        countryMccMap.put("mc", "212");
        countryMccMap.put("ma", "604");
        countryMccMap.put("ee", "248");
        countryMccMap.put("mn", "428");
        countryMccMap.put("gy", "738");
        countryMccMap.put("lk", "413");
        countryMccMap.put("pr", "330");
        countryMccMap.put("ie", "272");
        countryMccMap.put("ni", "710");
        countryMccMap.put("yt", null);
        countryMccMap.put("tc", "376");
        countryMccMap.put("ge", "282");
        countryMccMap.put("ne", "614");
        countryMccMap.put("zx", null);
        countryMccMap.put("iq", "418");
        countryMccMap.put("gn", "611");
        countryMccMap.put("mq", null);
        countryMccMap.put("mm", "414");
        countryMccMap.put("nl", "204");
        countryMccMap.put("mh", "551");
        countryMccMap.put("do", "370");
        countryMccMap.put("ph", "515");
        countryMccMap.put("so", "637");
        countryMccMap.put("rs", "220");
        countryMccMap.put("as", "544");
        countryMccMap.put("sz", "653");
        countryMccMap.put("at", "232");
        countryMccMap.put("vi", "332");
        countryMccMap.put("bl", null);
        countryMccMap.put("pw", "552");
        countryMccMap.put("mx", "334");
        countryMccMap.put("ao", "631");
        countryMccMap.put("tr", "286");
        countryMccMap.put("om", "422");
        countryMccMap.put("bf", "613");
        countryMccMap.put("pt", "268");
        countryMccMap.put("mo", "455");
        countryMccMap.put("hn", "708");
        countryMccMap.put("cd", "630");
        countryMccMap.put("dz", "603");
        countryMccMap.put("mv", "472");
        countryMccMap.put("ua", "255");
        countryMccMap.put("fm", "550");
        countryMccMap.put("qa", "427");
        countryMccMap.put("bs", "364");
        countryMccMap.put("sk", "231");
        countryMccMap.put("je", null);
        countryMccMap.put("bv", null);
        countryMccMap.put("va", "225");
        countryMccMap.put("gs", null);
        countryMccMap.put("gh", "620");
        countryMccMap.put("it", "222");
        countryMccMap.put("gp", "340");
        countryMccMap.put("sr", "746");
        countryMccMap.put("vg", "348");
        countryMccMap.put("am", "283");
        countryMccMap.put("ca", "302");
        countryMccMap.put("fk", "750");
        countryMccMap.put("bt", "402");
        countryMccMap.put("lv", "247");
        countryMccMap.put("ly", "606");
        countryMccMap.put("bb", "342");
        countryMccMap.put("nr", "536");
        countryMccMap.put("sh", null);
        countryMccMap.put("ke", "639");
        countryMccMap.put("id", "510");
        countryMccMap.put("mg", "646");
        countryMccMap.put("ug", "641");
        countryMccMap.put("de", "262");
        countryMccMap.put("br", "724");
        countryMccMap.put("ht", "372");
        countryMccMap.put("sy", "417");
        countryMccMap.put("tf", null);
        countryMccMap.put("zw", "648");
        countryMccMap.put("ls", "651");
        countryMccMap.put("bi", "642");
        countryMccMap.put("ax", null);
        countryMccMap.put("co", "732");
        countryMccMap.put("jm", "338");
        countryMccMap.put("bz", "702");
        countryMccMap.put("ba", "218");
        countryMccMap.put("hr", "219");
        countryMccMap.put("cc", null);
        countryMccMap.put("be", "206");
        countryMccMap.put("pg", "537");
        countryMccMap.put("nu", null);
        countryMccMap.put("cx", null);
        countryMccMap.put("us", "310");
        countryMccMap.put("nf", null);
        countryMccMap.put("md", "259");
        countryMccMap.put("tw", "466");
        countryMccMap.put("tt", "374");
        countryMccMap.put("gq", "627");
        countryMccMap.put("th", "520");
        countryMccMap.put("ws", "549");
        countryMccMap.put("vu", "541");
        countryMccMap.put("sb", "540");
        countryMccMap.put("fo", "288");
        countryMccMap.put("mz", "643");
        countryMccMap.put("bg", "284");
        countryMccMap.put("ir", "432");
        countryMccMap.put("lr", "618");
        countryMccMap.put("pk", "410");
        countryMccMap.put("bn", "528");
        countryMccMap.put("tn", "605");
        countryMccMap.put("ga", "628");
        countryMccMap.put("pe", "716");
        countryMccMap.put("ro", "226");
        countryMccMap.put("my", "502");
        countryMccMap.put("tg", "615");
        countryMccMap.put("na", "649");
        countryMccMap.put("tj", "436");
        countryMccMap.put("tv", null);
        countryMccMap.put("by", "257");
        countryMccMap.put("sc", "633");
        countryMccMap.put("bo", "736");
        countryMccMap.put("la", "457");
        countryMccMap.put("no", "242");
        countryMccMap.put("ki", "545");
        countryMccMap.put("za", "655");
        countryMccMap.put("pa", "714");
        countryMccMap.put("sv", "706");
        countryMccMap.put("fj", "542");
        countryMccMap.put("af", "412");
        countryMccMap.put("sj", null);
        countryMccMap.put("ps", "423");
        countryMccMap.put("km", "654");
        countryMccMap.put("pm", "308");
        countryMccMap.put("kw", "419");
        countryMccMap.put("lt", "246");
        countryMccMap.put("cv", "625");
        countryMccMap.put("tk", null);
        countryMccMap.put("sn", "608");
        countryMccMap.put("lb", "415");
        countryMccMap.put("zm", "645");
        countryMccMap.put("fi", "244");
        countryMccMap.put("cl", "730");
        countryMccMap.put("np", "429");
        countryMccMap.put("hu", "216");
        countryMccMap.put("rw", "635");
        countryMccMap.put("cu", "368");
        countryMccMap.put("sa", "420");
        countryMccMap.put("gl", "290");
        countryMccMap.put("dj", "638");
        countryMccMap.put("ci", "612");
        countryMccMap.put("ad", "213");
        countryMccMap.put("me", "297");
        countryMccMap.put("ye", "421");
        countryMccMap.put("fr", "208");
        countryMccMap.put("mw", "650");
        countryMccMap.put("az", "400");
        countryMccMap.put("hk", "454");
        countryMccMap.put("kh", "456");
        countryMccMap.put("al", "276");
        countryMccMap.put("et", "636");
        countryMccMap.put("gw", "632");
        countryMccMap.put("nz", "530");
        countryMccMap.put("lc", "358");
        countryMccMap.put("gg", null);
        countryMccMap.put("ae", "424");
        countryMccMap.put("mf", null);
        countryMccMap.put("ec", "740");
        countryMccMap.put("dk", "238");
        countryMccMap.put("cg", "629");
        countryMccMap.put("mr", "609");
        countryMccMap.put("cr", "712");
        countryMccMap.put("hm", null);
        countryMccMap.put("ng", "621");
        countryMccMap.put("um", null);
        countryMccMap.put("pf", "547");
        countryMccMap.put("aq", null);
        countryMccMap.put("gu", "535");
        countryMccMap.put("uy", "748");
        countryMccMap.put("dm", "366");
        countryMccMap.put("ve", "734");
        countryMccMap.put("tm", "438");
        countryMccMap.put("in", "404");
        countryMccMap.put("ar", "722");
        countryMccMap.put("bd", "470");
        countryMccMap.put("td", "622");
        countryMccMap.put("wf", "543");
        countryMccMap.put("ky", "346");
        countryMccMap.put("vc", "360");
        countryMccMap.put("pn", null);
        countryMccMap.put("im", null);
        countryMccMap.put("se", "240");
        countryMccMap.put("cn", "460");
        countryMccMap.put("ms", "354");
        countryMccMap.put("kz", "401");
        countryMccMap.put("mp", "534");
        countryMccMap.put("ch", "228");
        countryMccMap.put("lu", "270");
        countryMccMap.put("er", "657");
        countryMccMap.put("ag", "344");
        countryMccMap.put("mu", "617");
        countryMccMap.put("si", "293");
        countryMccMap.put("re", "647");

        // A null result leaves mcc null in the caller. In that case the returned SimInfo has no
        // country code, and its mnc is whatever the earlier steps left.
        return countryMccMap.get(countryCode);
    }
}
