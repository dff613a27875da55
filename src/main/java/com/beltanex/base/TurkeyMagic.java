/*
 * Loads the tkMagic native library when the class is initialized and exposes four static native
 * methods implemented in it.
 */
package com.beltanex.base;

public class TurkeyMagic {

    static {
        System.loadLibrary("tkMagic");
    }

    public static native String func0x01(String identifier);

    public static native String func0x02(String identifier);

    public static native boolean func0x03();

    public static native boolean func0x04();

}
