package sdk.download.core.base.module.constants;

/** How often a task publishes progress at least: the interval between two progress events. */
public enum ProgressStep {
    FINE(200), NORMAL(1000), COARSE(3000);

    public final int intervalMillis;

    ProgressStep(int intervalMillis) {
        this.intervalMillis = intervalMillis;
    }
}
