/*
 * Holds an update record of version name, numeric version code and timestamp, all supplied
 * together by the single constructor and replaceable through setters.
 */
package in.milanor.GetterSetter;

public class Check_Update_GetterSetter {

    String versioneName;
    long versionCode;
    long timeStamp;

    /**
     * There is no no-argument constructor, so every instance starts with all three values given;
     * the two longs cannot be null.
     */
    public Check_Update_GetterSetter(String versioneName, long versionCode, long timeStamp) {
        this.versioneName = versioneName;
        this.versionCode = versionCode;
        this.timeStamp=timeStamp;
    }

    public String getVersioneName() {
        return versioneName;
    }

    public void setVersioneName(String versioneName) {
        this.versioneName = versioneName;
    }

    public long getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(long versionCode) {
        this.versionCode = versionCode;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
