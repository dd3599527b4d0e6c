package x.jsw.cam.Bean;

/**
 * One stored alarm event.
 */
public class EventInfo {
    private String title;
    private String message;
    private String time;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
