package in.milanor.GetterSetter;

/**
 * Two uses. Written by setValue to driver_child/<driver>/<child> as a join request: each public
 * getter becomes a child key, so the node holds date_added, status, otp and note, which
 * ChildListAdapter, NotificationData, Request_Child_List and VerifyDriver read back by those
 * keys. Also a plain holder of a position (GetCurrentLocation, LocationService) and of one status
 * entry (StatusChildHistory, ChildStatus_Adapter). Unset fields stay null.
 */
public class GetSetForParentFirebase {
    String date_added;
    String status;
    String otp;
    /**
     * Fourth value of a request; Driverparentinfo always passes "none" and nothing reads it.
     */
    String note;
    String latitude;
    String longitude;
    String timeStamp;

    public GetSetForParentFirebase() {
    }

    public GetSetForParentFirebase(String date_added, String status, String otp, String note) {
        this.date_added = date_added;
        this.status = status;
        this.otp = otp;
        this.note = note;
    }

    public String getDate_added() {
        return date_added;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getOtp() {
        return otp;
    }

    public String getNote() {
        return note;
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

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }
}
