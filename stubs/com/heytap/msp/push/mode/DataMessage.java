package com.heytap.msp.push.mode;

/**
 * Stand-in for the Heytap push SDK (not served): a data (pass-through) message, type 4103.
 */
public class DataMessage extends BaseMode {
    @Override
    public int getType() {
        return 4103;
    }
}
