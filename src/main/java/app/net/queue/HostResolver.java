/*
 * Declares one lookup that maps a host name to an address string.
 */
package app.net.queue;

/**
 * IP域名解析接口
 *
 */

public interface HostResolver {
    public String resolve(String host);
}
