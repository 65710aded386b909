// Stand-in for the phone maker's SMS API (com.samsung.util), which no registry serves: a billing
// stand-in that never sends. Every send fails, so the purchase stays unpaid and the trial stays.
package com.samsung.util;

import java.io.IOException;

public class SMS {
    public static void send(SM message) throws IOException {
        throw new IOException("SMS sending is not available");
    }
}
