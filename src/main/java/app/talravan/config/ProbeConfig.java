/*
 * Holds probe settings as public mutable fields with defaults, plus a toString that summarizes
 * them on one line.
 */
package app.talravan.config;

import java.util.Map;

public class ProbeConfig {

	public boolean localEnable = false;

	public boolean probeEnable = true;

	/**
	 * Null by default; toString reports only its size, treating null as zero.
	 */
	public Map<String, Integer> hostFilter = null;

	public Map<String, String> hostMap = null;

	public int requestTimeout = 10;

	public int requestRetries = 1;

	public int requestThreads = 1;

	public int errorTimeout = 10;

	public int errorRetries = 1;

	public int errorInterval = 1;

	/**
	 * Defaults to 15*60, that is 900, while updateRandom defaults to 2*60, that is 120.
	 */
	public int updateInterval = 15*60;

	public int updateRandom = 2*60;

	public String httpBlacklist = null;

	public int probeCount = 0;

	public long lastUpdateTime = 0;

	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		// Timeout, retries and threads are joined with '#', so the defaults print ' reqTo:
		// 10#1#1'; probeCount and lastUpdateTime are not printed.
		sb.append(" localEnable: ")
			.append(localEnable)
			.append(" probeEnable: ")
			.append(probeEnable)
			.append(" hostFilter: ")
			.append(hostFilter!=null?hostFilter.size():0)
			.append(" hostMap: ")
			.append(hostMap!=null?hostMap.size():0)
			.append(" reqTo: ")
			.append(requestTimeout)
			.append("#")
			.append(requestRetries)
			.append("#")
			.append(requestThreads)
			.append(" reqErr: ")
			.append(errorTimeout)
			.append("#")
			.append(errorRetries)
			.append("#")
			.append(errorInterval)
			.append(" updateInterval: ")
			.append(updateInterval)
			.append(" updateRandom: ")
			.append(updateRandom)
			.append(" httpBlack: ")
			.append(httpBlacklist);
		return sb.toString();
	}
}
