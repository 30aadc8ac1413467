package de.norrebex.slmapi.models;

/**
 * A pushed message kept until the notification for it is shown: the text, the sender's display
 * name and the sender's user id (the columns of the former notification cache).
 */
public class NotificationMessage {

    private Long id;
    private String message;
    private String username;
    private String rUserID;

    /**
     * The id stays null; it is given on insert.
     */
    public NotificationMessage(String message, String username, String rUserID) {
        this.message = message;
        this.username = username;
        this.rUserID = rUserID;
    }

    public NotificationMessage(Long id, String message, String username, String rUserID) {
        this.id = id;
        this.message = message;
        this.username = username;
        this.rUserID = rUserID;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The name as a prefix for a line of text, e.g. "Anna: ".
     */
    public String getUsername() {
        return username + ": ";
    }

    public String getPlainUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getRUserID() {
        return rUserID;
    }

    public void setRUserID(String rUserID) {
        this.rUserID = rUserID;
    }
}
