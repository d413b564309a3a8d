/*
 * A mutable record with no logic: each setter stores its argument as given, with no check or
 * conversion, and each getter returns the field. Instances share nothing and need no order of
 * calls. A field that is never set stays null, or 0 for id.
 */
package in.milanor.GetterSetter;

/**
 * One row of the parent's child list, filled from the local child table (ParentHome) and shown by
 * ChildListAdapter. Every value is a String as read from the cursor, except the row id and the
 * picture bytes.
 */
public class GetsetChild {

    /**
     * Write-only in this class: it has a setter but no getter, so the row id is kept but cannot be
     * read back through GetsetChild.
     */
    int id;
    /**
     * Also write-only. The setter stores the caller's array reference itself, so later changes to
     * that array show through here.
     */
    byte[] pic;
    /**
     * driver_id stays null until a setter runs, so readers must handle a row without a driver.
     */
    String child_id, childName, driver_id, imageName, status, image_url;
    String schoolname, schooladdress, schoolid, schoolclass, section;
    String pickAddress;
    /**
     * Coordinates are held as latitude and longitude text pairs, so a caller that needs numbers
     * must parse them and deal with null or empty values.
     */
    String school_addressLatitude, school_addressLongitude;
    String pick_addressLatitude, pick_addressLongitude;

    public void setId(int id) {
        this.id = id;
    }

    public void setPic(byte[] pic) {
        // No copy is made; see the field.
        this.pic = pic;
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

    public String getDriver_id() {
        return driver_id;
    }

    public void setDriver_id(String driver_id) {
        this.driver_id = driver_id;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public String getSchoolname() {
        return schoolname;
    }

    public void setSchoolname(String schoolname) {
        this.schoolname = schoolname;
    }

    public String getSchooladdress() {
        return schooladdress;
    }

    public void setSchooladdress(String schooladdress) {
        this.schooladdress = schooladdress;
    }

    public String getSchoolid() {
        return schoolid;
    }

    public void setSchoolid(String schoolid) {
        this.schoolid = schoolid;
    }

    public String getSchoolclass() {
        return schoolclass;
    }

    public void setSchoolclass(String schoolclass) {
        this.schoolclass = schoolclass;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public String getPickAddress() {
        return pickAddress;
    }

    public void setPickAddress(String pickAddress) {
        this.pickAddress = pickAddress;
    }

    public String getSchool_addressLatitude() {
        return school_addressLatitude;
    }

    public void setSchool_addressLatitude(String school_addressLatitude) {
        this.school_addressLatitude = school_addressLatitude;
    }

    public String getSchool_addressLongitude() {
        return school_addressLongitude;
    }

    public void setSchool_addressLongitude(String school_addressLongitude) {
        this.school_addressLongitude = school_addressLongitude;
    }

    public String getPick_addressLatitude() {
        return pick_addressLatitude;
    }

    public void setPick_addressLatitude(String pick_addressLatitude) {
        this.pick_addressLatitude = pick_addressLatitude;
    }

    public String getPick_addressLongitude() {
        return pick_addressLongitude;
    }

    public void setPick_addressLongitude(String pick_addressLongitude) {
        this.pick_addressLongitude = pick_addressLongitude;
    }
}
