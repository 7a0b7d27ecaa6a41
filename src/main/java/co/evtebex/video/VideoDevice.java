/*
 * Holds a capture device's id and one of the Type string constants; getName returns the id itself.
 */
package co.evtebex.video;

public class VideoDevice {

    public VideoDevice(String id, String type) {
        this.id = id;
        this.type = type;
    }

    String id;
    String type;

    public String getName() {
        return id;
    }

    public String getType() {
        return type;
    }

    public interface Type {
        String CAMERA_FRONT = "CAMERA_FRONT";
        String CAMERA_BACK = "CAMERA_BACK";
        String CAMERA = "CAMERA";
        String SCREEN = "SCREEN";
    }
}
