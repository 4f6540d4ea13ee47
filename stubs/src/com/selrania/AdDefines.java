// Stand-in for the ad service's string table: it decodes nothing and hands its argument back unchanged.
package com.selrania;

public final class AdDefines {

    private AdDefines() {
    }

    public static String decode(String value) {
        return value;
    }
}
