package com.heytap.msp.push.mode;

/**
 * Stand-in for the Heytap push SDK (not served): a received push message, told apart by its type.
 */
public abstract class BaseMode {

    public abstract int getType();
}
