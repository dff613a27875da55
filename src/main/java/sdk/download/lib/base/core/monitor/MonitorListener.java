package sdk.download.lib.base.core.monitor;

/** A download notification listener that a host app may hand in through the config. */
public interface MonitorListener {
}
