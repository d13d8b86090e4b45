package com.valnorel.android.accounts;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The per-minute rate answer of an account's rate_url: {@code <rate><price/><currency/></rate>}.
 * strict = false lets unknown elements be skipped.
 */
@Root(name = "rate", strict = false)
public class RateXml {

    @Element(name = "price")
    private String price;

    @Element(name = "currency")
    private String currency;

    public String getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }
}
