package sdk.download.lib.base.core.network;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

/** Resolves a host name to its addresses. */
public interface DnsResolver {
    List<InetAddress> lookup(String host) throws UnknownHostException;
}
