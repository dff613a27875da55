package app.downloader.sdk.core.common.network;

/** A connection that knows the IP address its host resolved to. */
public interface HostIpConnection {
    String getHostRealIp();
}
