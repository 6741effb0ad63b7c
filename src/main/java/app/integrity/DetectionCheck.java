/*
 * Contract for a check that answers yes or no and may throw SecurityCheckException.
 */
package app.integrity;

public interface DetectionCheck {
    boolean check() throws SecurityCheckException;
}
