package app.download.core.sdk.base.network;

/** How good the network is, from worst to best. */
public enum NetworkQuality {
    POOR, MODERATE, GOOD
}
