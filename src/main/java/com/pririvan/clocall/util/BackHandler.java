package com.pririvan.clocall.util;

/**
 * A fragment that can take a back press before its activity does.
 */
public interface BackHandler {
    /**
     * @return true when the back press was handled
     */
    boolean onBackPressed();
}
