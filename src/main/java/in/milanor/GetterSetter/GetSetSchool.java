/*
 * Holds a school's id, name, count and add text, while user_id is static and so shared by every
 * instance.
 */
package in.milanor.GetterSetter;

public class GetSetSchool {

    int id;
    String school_name,count,add;
    /**
     * Because it is static, setUserid or the three-argument constructor on any instance replaces
     * the value getUserid returns for all of them.
     */
    static String user_id;

    public GetSetSchool(){
    }
    public GetSetSchool(String school_name, String user_id,String count){
        this.setSchoolName(school_name);
        this.setUserid(user_id);
        this.setCount(count);
        // add has not been assigned yet, so this stores null back into it; call setAdd afterwards
        // to give it a value.
        this.setAdd(add);
    }

    public static String getUserid() {
        return user_id;
    }

    public void setUserid(String user_id) {
        GetSetSchool.user_id = user_id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSchoolName() {
        return school_name;
    }
    public void setCount(String count)
    {
        this.count = count;
    }
    public String getCount()
    {
        return this.count;
    }
    public void setSchoolName(String school_name) {
        this.school_name = school_name;
    }

    public void setAdd(String add)
    {
        this.add = add;
    }
    public String getAdd()
    {
        return this.add;
    }
}
