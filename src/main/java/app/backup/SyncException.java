/*
 * Checked exception type that carries no message, cause or fields.
 */
package app.backup;

public final class SyncException extends Exception {}
