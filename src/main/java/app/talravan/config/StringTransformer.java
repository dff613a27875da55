/*
 * Contract mapping one address string to another string.
 */
package app.talravan.config;

public interface StringTransformer {
	String transform(String address);
}
