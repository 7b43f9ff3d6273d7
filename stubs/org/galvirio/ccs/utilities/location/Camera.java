/*
 * Replacement for the camera's location utilities: the cameras, by DAQ platform name. One is known
 * here, the full camera.
 */
package org.galvirio.ccs.utilities.location;

public enum Camera {
    FULL_CAMERA("camera");

    private final String platform;

    Camera(String platform) {
        this.platform = platform;
    }

    public static Camera forDAQPartitionAndPlatform(String partition, String platform) {
        for (Camera camera : values()) {
            if (camera.platform.equals(platform)) {
                return camera;
            }
        }
        throw new IllegalArgumentException("no camera for partition " + partition + " on platform " + platform);
    }
}
