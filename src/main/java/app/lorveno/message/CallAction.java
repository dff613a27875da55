/*
 * Call control actions, each mapped to the lowercase word that toString and getMethod return.
 */
package app.lorveno.message;

public enum CallAction {
    HOLD ("hold"),
    UNHOLD("unhold"),
    TRANSFER ("transfer"),
    REPLACE ("replace");

    private String action;

    private CallAction(String action) {
        this.action = action;
    }

    public String getMethod() {
        return action;
    }

    /**
     * Changes the text for every use of that constant.
     */
    public void setMethod(String action) {
        this.action = action;
    }

    @Override
    public String toString() {
        return action;
    }
}
