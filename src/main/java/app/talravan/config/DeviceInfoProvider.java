package app.talravan.config;

import android.content.Context;
import android.location.Address;

import java.util.Map;

/**
 * Config and address lookups need a Context; getConfigValue takes def as the fallback value.
 */
public interface DeviceInfoProvider {
	//get device id
	String getDeviceId();
	//get channel id
	String getChannel();
	//get platform type
	int getPlatformType();
	//get APK's version code
	int getAppVersionCode();
	//get device user-agent
	String getUserAgent();
	//get hosts
	String[] getHosts();
	//get config value.
	String getConfigValue(Context context, String name, String def);
	//set config values.
	void applyConfig(Context context, Map<String, ?> values);
	//get last known address.
	Address getLastKnownAddress(Context context);
}
