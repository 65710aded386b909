// Stand-in for the phone maker's SMS API (com.samsung.util), which no registry serves: a billing
// stand-in that only holds the message. SMS.send never sends it, so a purchase stays unpaid.
package com.samsung.util;

public class SM {
    private String destAddress;
    private String data;

    public SM() {
    }

    public void setDestAddress(String destAddress) {
        this.destAddress = destAddress;
    }

    public void setData(String data) {
        this.data = data;
    }
}
