/*
 * Declares one public constant, VALUE, set to null.
 */
package app.integrity;

public final class UnusedConstants {
    public static final String VALUE = null;
}
