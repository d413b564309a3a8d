package in.milanor.GetterSetter;

/**
 * One row of the driver's lists: group children (GroupChildDriver), join requests
 * (Request_Child_List, NotificationData, Notificationlist) and their adapters. Values are kept as
 * the screens set them; unset fields stay null (statusCount 0, dist 0.0).
 */
public class GetsetdriverChild {

    int id;
    int statusCount;
    double dist;
    String child_id, childName, pic, parent_id, status;
    String schoolname, schooladdress, address, pickAddress;
    String latitude, longitude, distance, eta;
    String otp, date_added, requestid;
    String fathername, contactNo;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getChild_id() {
        return child_id;
    }

    public void setChild_id(String child_id) {
        this.child_id = child_id;
    }

    public String getChildName() {
        return childName;
    }

    public void setChildName(String childName) {
        this.childName = childName;
    }

    /**
     * Same value as getChildName(): rows are filled with setChildName, and ChildDriverAdapter
     * reads the name for the parent's push through this getter.
     */
    public String getName() {
        return childName;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getSchoolname() {
        return schoolname;
    }

    public void setSchoolname(String schoolname) {
        this.schoolname = schoolname;
    }

    /**
     * Same value as getSchoolname(): rows are filled with setSchoolname, and NotificationData and
     * Request_Child_List pass the school name on through this getter.
     */
    public String getSchool_name() {
        return schoolname;
    }

    public String getSchooladdress() {
        return schooladdress;
    }

    public void setSchooladdress(String schooladdress) {
        this.schooladdress = schooladdress;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getParent_id() {
        return parent_id;
    }

    public void setParent_id(String parent_id) {
        this.parent_id = parent_id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getStatusCount() {
        return statusCount;
    }

    public void setStatusCount(int statusCount) {
        this.statusCount = statusCount;
    }

    public double getDist() {
        return dist;
    }

    public void setDist(double dist) {
        this.dist = dist;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public void setEta(String eta) {
        this.eta = eta;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getOtp() {
        return otp;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public String getDate_added() {
        return date_added;
    }

    public void setDate_added(String date_added) {
        this.date_added = date_added;
    }

    public String getFathername() {
        return fathername;
    }

    public void setFathername(String fathername) {
        this.fathername = fathername;
    }

    public String getContactNo() {
        return contactNo;
    }

    public void setContactNo(String contactNo) {
        this.contactNo = contactNo;
    }

    public String getPickAddress() {
        return pickAddress;
    }

    public void setPickAddress(String pickAddress) {
        this.pickAddress = pickAddress;
    }

    public void setRequestid(String requestid) {
        this.requestid = requestid;
    }
}
