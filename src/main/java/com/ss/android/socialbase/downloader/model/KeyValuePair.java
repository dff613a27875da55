/*
 * Holds an immutable string key and value that can be sorted by key and passed in a Parcel.
 * compareTo orders only by key, with a null key first and any non-KeyValuePair argument placed
 * before this one. equals and hashCode use both key and value, so two pairs with the same key but
 * different values compare as 0 and are still unequal.
 */
package com.ss.android.socialbase.downloader.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class KeyValuePair implements Parcelable, Comparable {

    private final String key;
    private final String value;

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int compareTo(Object obj) {
        if (obj instanceof KeyValuePair) {
            // Equal keys, including two null keys, give 0 whatever the values are.
            if (TextUtils.equals(key, ((KeyValuePair) obj).getKey())) {
                return 0;
            } else if (key == null) {
                return -1;
            } else if (((KeyValuePair) obj).getKey() == null) {
                return 1;
            }
            // The sign of the string comparison is reduced to -1, 0 or 1.
            int result = key.compareTo(((KeyValuePair) obj).getKey());
            if (result > 0) {
                return 1;
            } else if (result < 0) {
                return -1;
            }
            return 0;
        }
        // Any argument of another type, including null, makes this pair sort after it.
        return 1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        KeyValuePair that = (KeyValuePair) o;
        return TextUtils.equals(key, that.key) && TextUtils.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 0;
        // Standard 31-multiplier combination in which a null key or value contributes 0,
        // consistent with equals comparing both fields.
        result = prime * result + ((key == null) ? 0 : key.hashCode());
        result = prime * result + ((value == null) ? 0 : value.hashCode());
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Key is written before value, and the Parcel constructor reads them back in that order.
        dest.writeString(this.key);
        dest.writeString(this.value);
    }

    protected KeyValuePair(Parcel in) {
        this.key = in.readString();
        this.value = in.readString();
    }

    public static final Parcelable.Creator<KeyValuePair> CREATOR = new Parcelable.Creator<KeyValuePair>() {
        @Override
        public KeyValuePair createFromParcel(Parcel source) {
            return new KeyValuePair(source);
        }

        @Override
        public KeyValuePair[] newArray(int size) {
            return new KeyValuePair[size];
        }
    };
}
