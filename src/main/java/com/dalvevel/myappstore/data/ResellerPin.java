/*
 * Holds a reseller string and its pin string, readable only through getters since no setters
 * exist.
 */
package com.dalvevel.myappstore.data;

public class ResellerPin {

    private String reseller;
    private String pin;

    public String getReseller() {
        return reseller;
    }

    public String getPin() {
        return pin;
    }

}
