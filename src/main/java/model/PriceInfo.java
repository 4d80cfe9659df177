/*
 * Holds a price for Gson serialization: the amount in micros under value_micros, and its currency
 * code.
 */
package model;

import com.google.gson.annotations.SerializedName;

public class PriceInfo {

	public PriceInfo(long valueMicros, String currencyCode) {
		value = valueMicros;
		this.currencyCode = currencyCode;
	}

	@SerializedName("value_micros")
	private final Long value;

	@SerializedName("currency_code")
	private final String currencyCode;
}
