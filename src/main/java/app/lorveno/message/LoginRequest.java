/*
 * A login request holding LoginParams. It defines no toJson, so the inherited one leaves params
 * out.
 */
package app.lorveno.message;

public class LoginRequest extends JsonRpcRequest{

    private LoginParams params;

    public void setParams(LoginParams params) {
        this.params = params;
    }

    public LoginParams getParams() {
        return params;
    }
}
