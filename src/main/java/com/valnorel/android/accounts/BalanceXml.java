package com.valnorel.android.accounts;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The balance answer of an account's balance_url:
 * {@code <balance><amount/><currency/>[<minutes/>]</balance>}.
 * strict = false lets unknown elements be skipped.
 */
@Root(name = "balance", strict = false)
public class BalanceXml {

    @Element(name = "amount")
    private String amount;

    @Element(name = "currency")
    private String currency;

    /**
     * Optional; stays null when the server sends no minutes.
     */
    @Element(name = "minutes", required = false)
    private String minutes;

    public String getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getMinutes() {
        return minutes;
    }
}
