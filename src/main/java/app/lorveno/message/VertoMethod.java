package app.lorveno.message;

/**
 * JSON-RPC method names. toString returns the wire string, which CallClient compares with the
 * "method" of server messages and writes into its requests and replies.
 */
public enum VertoMethod {
    LOGIN("login"),
    INVITE("verto.invite"),
    ANSWER("verto.answer"),
    ATTACH("verto.attach"),
    BYE("verto.bye"),
    INFO("verto.info"),
    MEDIA("verto.media"),
    MODIFY("verto.modify"),
    RINGING("verto.ringing");

    private final String method;

    VertoMethod(String method) {
        this.method = method;
    }

    @Override
    public String toString() {
        return method;
    }
}
