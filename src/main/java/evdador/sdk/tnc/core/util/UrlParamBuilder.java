package evdador.sdk.tnc.core.util;

/**
 * Appends query parameters to a URL. Values go in as given: a caller encodes what needs it, as
 * TncManager does for the city.
 */
public class UrlParamBuilder {
    private final StringBuilder url;
    private boolean hasQuery;

    public UrlParamBuilder(String url) {
        this.url = new StringBuilder(url);
        this.hasQuery = url.indexOf('?') >= 0;
    }

    public void addString(String name, String value) {
        url.append(hasQuery ? '&' : '?').append(name).append('=').append(value == null ? "" : value);
        hasQuery = true;
    }

    public void addInt(String name, int value) {
        addString(name, String.valueOf(value));
    }

    public void addDouble(String name, double value) {
        addString(name, String.valueOf(value));
    }

    @Override
    public String toString() {
        return url.toString();
    }
}
