/*
 * Holds the session id that the params and result classes inherit.
 */
package app.lorveno.message;

public class SessionBase {

    private String sessid;

    public String getSessid() {
        return sessid;
    }

    public void setSessid(String sessid) {
        this.sessid = sessid;
    }
}
