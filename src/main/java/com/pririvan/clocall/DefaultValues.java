/*
 * Holds a single public constant, INITIAL_VALUE, set to zero.
 */
package com.pririvan.clocall;

public class DefaultValues {
    public static final int INITIAL_VALUE = 0;
}
