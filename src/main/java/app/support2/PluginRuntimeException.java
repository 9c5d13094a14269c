/*
 * An unchecked exception type that adds no fields, constructors or methods to RuntimeException.
 */
package app.support2;

public final class PluginRuntimeException extends RuntimeException {}
