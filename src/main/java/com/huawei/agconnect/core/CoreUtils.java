/*
 * Non-instantiable holder with no members; the private constructor blocks creation.
 */
package com.huawei.agconnect.core;

public final class CoreUtils {
    private CoreUtils() {
    }
}
