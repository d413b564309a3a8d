/*
 * Holds one driver location sample as strings, and each constructor fills a different subset of
 * fields, leaving the rest null. GetCurrentLocation builds it with the five-argument form and
 * writes it to Firebase Realtime Database through setValue, which maps the public getters to child
 * keys. The empty constructor is what that library needs to read such a record back into an
 * object.
 */
package in.milanor.GetterSetter;

public class Driver_LatLng_GetSetFirebase {
   String status;
   String timeStamp;
   String latitude;
   String longitude;
    String driver_speed;
    String directionTowards;

    /**
     * time is kept apart from timeStamp, and no constructor sets both; in GetCurrentLocation it is
     * an hour:minute:second string.
     */
    String time;
    String driver_id;
    String changed_value;
    public Driver_LatLng_GetSetFirebase() {
    }

    public Driver_LatLng_GetSetFirebase(String status, String timeStamp) {
        this.status = status;
        this.timeStamp = timeStamp;
    }

    /**
     * All arguments are strings, so the four-, five- and six-argument forms are told apart only by
     * count. Here the first two are status and timeStamp, whereas the five-argument form starts
     * with latitude and longitude.
     */
    public Driver_LatLng_GetSetFirebase(String status, String timeStamp,String latitude, String longitude) {
        this.status = status;
        this.timeStamp = timeStamp;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * GetCurrentLocation passes the bearing in degrees as directionTowards and the Location speed
     * as driver_speed. status, timeStamp, driver_id and changed_value stay null.
     */
    public Driver_LatLng_GetSetFirebase(String latitude, String longitude, String directionTowards, String driver_speed, String time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.driver_speed = driver_speed;
        this.directionTowards= directionTowards;
        this.time = time;
    }

    /**
     * Sets driver_id and changed_value, which no other constructor touches; status, timeStamp and
     * directionTowards stay null.
     */
    public Driver_LatLng_GetSetFirebase(String driver_id, String time, String latitude, String longitude, String changed_value, String driver_speed)
    {
        this.driver_id = driver_id;
        this.time = time;
        this.latitude = latitude;
        this.longitude = longitude;
        this.changed_value = changed_value;
        this.driver_speed = driver_speed;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getDriver_id() {
        return driver_id;
    }

    public void setDriver_id(String driver_id) {
        this.driver_id = driver_id;
    }

    public String getChanged_value() {
        return changed_value;
    }

    public void setChanged_value(String changed_value) {
        this.changed_value = changed_value;
    }

    public String getDriver_speed() {
        return driver_speed;
    }

    public void setDriver_speed(String driver_speed) {
        this.driver_speed = driver_speed;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDirectionTowards() {
        return directionTowards;
    }

    public void setDirectionTowards(String directionTowards) {
        this.directionTowards = directionTowards;
    }
}
