package objects;

/**
 * A message sent to the user, with its date text.
 */
public class Notification {

    /**
     * Kept as the text that was sent, not parsed, so it is shown unchanged.
     */
    private String date;
    private String message;

    public Notification(String date, String message) {
        this.date = date;
        this.message = message;
    }

    public String getDate() {
        return date;
    }

    public String getMessage() {
        return message;
    }
}
