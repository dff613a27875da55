package com.bytedance.embedapplog;

/**
 * The init options the host hands to AppLog.init: app id, channel, the collector URLs, the
 * sensitive-info provider, the process state, the AB version, the play-session switch and the
 * header's udid. Config reads the rest of its getters; no code here sets them, so they keep their
 * defaults.
 */
public class InitConfig {

	/**
	 * Gives the values the logger must not read itself.
	 */
	public interface SensitiveInfoProvider {
		String getMc();
	}

	private final String aid;
	private final String channel;
	private String registerUrl;
	private String settingsUrl;
	private String abUrl;
	private String acUrl;
	private String[] sendUrls = new String[0];
	private SensitiveInfoProvider sensitiveInfoProvider;
	// 0: not known yet, 1: main process, 2: another process.
	private int processState;
	private boolean trackPages = true;

	private String OooOo0o, OooOOo0, OooOOo, OooOOoo, OooOoO0, OooOoO, OooOoOO, udid, abVersion, OooOO0o, OooO0oo,
			OooOO0, OooOO0O, OooOOO0;
	private int OooOo00, OooOo0O, OooOo0;
	private boolean udidFromTelephony, playSessionEnabled;
	private CharSequence OooOoo0;

	public InitConfig(String aid, String channel) {
		this.aid = aid;
		this.channel = channel;
	}

	/**
	 * The collector's URLs: device register, log settings, AB config, AC, and the batch upload,
	 * tried in order until one takes the batch.
	 */
	public InitConfig setUrls(String registerUrl, String settingsUrl, String abUrl, String acUrl, String... sendUrls) {
		this.registerUrl = registerUrl;
		this.settingsUrl = settingsUrl;
		this.abUrl = abUrl;
		this.acUrl = acUrl;
		this.sendUrls = sendUrls;
		return this;
	}

	public InitConfig setSensitiveInfoProvider(SensitiveInfoProvider provider) {
		this.sensitiveInfoProvider = provider;
		return this;
	}

	/** The AB version for the header and events; it wins over the stored one. */
	public InitConfig setAbVersion(String abVersion) {
		this.abVersion = abVersion;
		return this;
	}

	/** Whether play-session events are made while the app shows UI. */
	public InitConfig setPlaySessionEnabled(boolean enabled) {
		this.playSessionEnabled = enabled;
		return this;
	}

	/** Whether the header's udid is read from telephony, which needs the phone-state permission. */
	public InitConfig setUdidFromTelephony(boolean fromTelephony) {
		this.udidFromTelephony = fromTelephony;
		return this;
	}

	/** The header's udid when it is not read from telephony. */
	public InitConfig setUdid(String udid) {
		this.udid = udid;
		return this;
	}

	public String getRegisterUrl() {
		return registerUrl;
	}

	public String getSettingsUrl() {
		return settingsUrl;
	}

	public String getAbUrl() {
		return abUrl;
	}

	public String getAcUrl() {
		return acUrl;
	}

	public String[] getSendUrls() {
		return sendUrls;
	}

	/** The app id. */
	public String getAid() {
		return aid;
	}

	/** The channel. */
	public String getChannel() {
		return channel;
	}

	public SensitiveInfoProvider getSensitiveInfoProvider() {
		return sensitiveInfoProvider;
	}

	/** Whether activity resumes and pauses become page events. */
	public boolean isTrackPages() {
		return trackPages;
	}

	public int getProcessState() {
		return processState;
	}

	public void setMainProcess(boolean mainProcess) {
		processState = mainProcess ? 1 : 2;
	}

	public String OooOo0o() {
		return OooOo0o;
	}

	public String OooOOo0() {
		return OooOOo0;
	}

	public String OooOOo() {
		return OooOOo;
	}

	public String OooOOoo() {
		return OooOOoo;
	}

	public String OooOoO0() {
		return OooOoO0;
	}

	public String OooOoO() {
		return OooOoO;
	}

	public String OooOoOO() {
		return OooOoOO;
	}

	/** A udid for the header when the device id is not read from telephony. */
	public String getUdid() {
		return udid;
	}

	/** The AB version; when set it wins over the stored one. */
	public String getAbVersion() {
		return abVersion;
	}

	public String OooOO0o() {
		return OooOO0o;
	}

	public String OooO0oo() {
		return OooO0oo;
	}

	public String OooOO0() {
		return OooOO0;
	}

	public String OooOO0O() {
		return OooOO0O;
	}

	public String OooOOO0() {
		return OooOOO0;
	}

	public int OooOo00() {
		return OooOo00;
	}

	public int OooOo0O() {
		return OooOo0O;
	}

	public int OooOo0() {
		return OooOo0;
	}

	/** Whether the header's udid is read from telephony. */
	public boolean isUdidFromTelephony() {
		return udidFromTelephony;
	}

	/** Whether play-session events are made while the app shows UI. */
	public boolean isPlaySessionEnabled() {
		return playSessionEnabled;
	}

	public CharSequence OooOoo0() {
		return OooOoo0;
	}
}
