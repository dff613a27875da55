/*
 * Immutable name and value pair; BasicNetwork passes a list of these from Response2 into
 * NetResponse.
 */
package app.net.queue;

/**
 * One HTTP header line of an answer.
 */
public final class Header {
    private final String name;
    private final String value;

    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
