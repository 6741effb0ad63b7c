/*
 * Lazily creates one random UUID string per process, using double-checked locking on a volatile
 * field, and returns that same value on every later call.
 */
package app.integrity;

import java.util.UUID;

public class InstanceId {
    public static volatile String instanceId;

    public static String getInstanceId() {
        if (instanceId == null) {
            synchronized (InstanceId.class) {
                if (instanceId == null) {
                    instanceId = UUID.randomUUID().toString();
                }
            }
        }
        return instanceId;
    }
}
