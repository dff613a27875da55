/*
 * Login params that hold a token plus the inherited session id.
 */
package app.lorveno.message;

public class LoginParams extends SessionBase{

    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
