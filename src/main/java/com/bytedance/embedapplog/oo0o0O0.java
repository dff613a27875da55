package com.bytedance.embedapplog;

/**
 * The init options the host hands to OooO00o.OooO0OO: app id, channel, the collector URLs, the
 * sensitive-info provider, the process state, the AB version, the play-session switch and the
 * header's udid. Config reads the rest of its getters; no code here sets them, so they keep their
 * defaults.
 */
public class oo0o0O0 {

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

	private String OooOo0o, OooOOo0, OooOOo, OooOOoo, OooOoO0, OooOoO, OooOoOO, OooOooO, OooOo, OooOO0o, OooO0oo,
			OooOO0, OooOO0O, OooOOO0;
	private int OooOo00, OooOo0O, OooOo0;
	private boolean OooOoo, OooO0oO;
	private CharSequence OooOoo0;

	public oo0o0O0(String aid, String channel) {
		this.aid = aid;
		this.channel = channel;
	}

	/**
	 * The collector's URLs: device register, log settings, AB config, AC, and the batch upload,
	 * tried in order until one takes the batch.
	 */
	public oo0o0O0 setUrls(String registerUrl, String settingsUrl, String abUrl, String acUrl, String... sendUrls) {
		this.registerUrl = registerUrl;
		this.settingsUrl = settingsUrl;
		this.abUrl = abUrl;
		this.acUrl = acUrl;
		this.sendUrls = sendUrls;
		return this;
	}

	public oo0o0O0 setSensitiveInfoProvider(SensitiveInfoProvider provider) {
		this.sensitiveInfoProvider = provider;
		return this;
	}

	/** The AB version for the header and events; it wins over the stored one. */
	public oo0o0O0 setAbVersion(String abVersion) {
		this.OooOo = abVersion;
		return this;
	}

	/** Whether play-session events are made while the app shows UI. */
	public oo0o0O0 setPlaySessionEnabled(boolean enabled) {
		this.OooO0oO = enabled;
		return this;
	}

	/** Whether the header's udid is read from telephony, which needs the phone-state permission. */
	public oo0o0O0 setUdidFromTelephony(boolean fromTelephony) {
		this.OooOoo = fromTelephony;
		return this;
	}

	/** The header's udid when it is not read from telephony. */
	public oo0o0O0 setUdid(String udid) {
		this.OooOooO = udid;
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
	public String OooO0OO() {
		return aid;
	}

	/** The channel. */
	public String OooOOO() {
		return channel;
	}

	public SensitiveInfoProvider OooOooo() {
		return sensitiveInfoProvider;
	}

	/** Whether activity resumes and pauses become page events. */
	public boolean OooOOOo() {
		return trackPages;
	}

	public int OooOOOO() {
		return processState;
	}

	public void OooO0O0(boolean mainProcess) {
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
	public String OooOooO() {
		return OooOooO;
	}

	/** The AB version; when set it wins over the stored one. */
	public String OooOo() {
		return OooOo;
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
	public boolean OooOoo() {
		return OooOoo;
	}

	/** Whether play-session events are made while the app shows UI. */
	public boolean OooO0oO() {
		return OooO0oO;
	}

	public CharSequence OooOoo0() {
		return OooOoo0;
	}
}
