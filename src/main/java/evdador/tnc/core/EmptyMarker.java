/*
 * Declares an empty final class with no fields or methods.
 */
package evdador.tnc.core;

public final class EmptyMarker {}
