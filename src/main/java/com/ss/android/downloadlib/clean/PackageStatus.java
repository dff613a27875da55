package com.ss.android.downloadlib.clean;

/** Whether an app is installed: 0 not installed, 1 installed at the wanted version or newer, 2 older. */
public class PackageStatus {
    private final int code;

    public PackageStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public boolean isAvailable() {
        return code == 1;
    }
}
