package in.milanor.GetterSetter;

/**
 * One in-app notice under othernotifications/<receiver>/<epoch seconds>/<title>. Written by
 * setValue, so each public getter becomes a child key (message, action, user_id, school_name,
 * from, to; unset ones stay null). Read back with getValue(GetSet_OtherNotification.class), which
 * needs the no-argument constructor and the setters; the timestamp and title are the two keys
 * above the entry and are set by the reader.
 */
public class GetSet_OtherNotification {
    String message;
    String action;
    String user_id;
    String school_name;
    String from;
    String to;
    String timestamp;
    String title;

    public GetSet_OtherNotification() {
    }

    public GetSet_OtherNotification(String message, String action, String user_id) {
        this.message = message;
        this.action = action;
        this.user_id = user_id;
    }

    public GetSet_OtherNotification(String message, String action, String school_name, String user_id) {
        this.message = message;
        this.action = action;
        this.school_name = school_name;
        this.user_id = user_id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getSchool_name() {
        return school_name;
    }

    public void setSchool_name(String school_name) {
        this.school_name = school_name;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
