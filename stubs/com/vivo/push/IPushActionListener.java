package com.vivo.push;

/**
 * Stand-in for the vivo push SDK (not served): reports the state of a push switch (0 = done).
 */
public interface IPushActionListener {
    void onStateChanged(int state);
}
