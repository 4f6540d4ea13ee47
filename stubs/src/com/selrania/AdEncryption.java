// Stand-in for the ad service's string decoder: it decodes nothing and hands its argument back unchanged.
package com.selrania;

public final class AdEncryption {

    private AdEncryption() {
    }

    public static String decode(String value) {
        return value;
    }
}
