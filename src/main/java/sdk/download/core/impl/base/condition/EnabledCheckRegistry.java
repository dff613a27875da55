package sdk.download.core.impl.base.condition;

/** The host's check of whether the download library is on. */
public class EnabledCheckRegistry {
    private static final EnabledCheckRegistry INSTANCE = new EnabledCheckRegistry();
    private EnabledCheck enabledCheck;

    public interface EnabledCheck {
        boolean isEnabled();
    }

    public static EnabledCheckRegistry getInstance() {
        return INSTANCE;
    }

    public void setEnabledCheck(EnabledCheck check) {
        enabledCheck = check;
    }
}
