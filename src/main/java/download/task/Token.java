/*
 * Wraps one string value, readable only through getValue.
 */
package download.task;

public class Token {
    private String value;

    public String getValue() {
        return value;
    }
}
