/*
 * Immutable holder of an event's amount in millionths of a unit and its currency code, set once in
 * the constructor and checked nowhere.
 */
package com.calldorado.doralytics.sdk.base;

/**
 * The value an app gives an event: an amount in millionths of the currency unit (1.99 is
 * 1990000) and the currency code, e.g. "EUR".
 */
public class DoraEventValue {
    private final long value;
    private final String currencyCode;

    public DoraEventValue(long valueMicros, String currencyCode) {
        this.value = valueMicros;
        this.currencyCode = currencyCode;
    }

    public long getValue() {
        return value;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
