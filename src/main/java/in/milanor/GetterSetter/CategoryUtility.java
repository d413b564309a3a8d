/*
 * Carries one school's details and one notice's text and attachment fields as plain strings. They
 * are filled either field by field through setters or all at once by the eleven-argument
 * constructor. toString joins the school name and address. Two static factories return sample
 * notices whose attachment_url holds the JSON text that savejson assembles, and each factory call
 * builds its own JSON, so the returned records share no objects.
 */
package in.milanor.GetterSetter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryUtility {
    public String getTemp_school() {
        return temp_school;
    }

    public void setTemp_school(String temp_school) {
        this.temp_school = temp_school;
    }

    private String temp_school;
    private String childClass;
    private String section;
    private String schoolid;
    private String school_address;
    private String school_name;

    public String getChildClass() {
        return childClass;
    }

    public void setChildClass(String childClass) {
        this.childClass = childClass;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public String getSchoolid() {
        return schoolid;
    }

    public void setSchoolid(String schoolid) {
        this.schoolid = schoolid;
    }

    public String getSchool_address() {
        return school_address;
    }

    public void setSchool_address(String school_address) {
        this.school_address = school_address;
    }

    public String getSchool_name() {
        return school_name;
    }

    public void setSchool_name(String school_name) {
        this.school_name = school_name;
    }

    /**
     * Apart from the full constructor, this is the only way to set category_name; no getter reads
     * it back.
     */
    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }
    public CategoryUtility() {
    }

    /**
     * Parameters are not in field order: category_name comes second, right after notication_id,
     * and json_array sits between attachment_type and attachment_number. All eleven are strings,
     * so a swapped argument still compiles. attachment_id, attachment_type, attachment_number and
     * attachment_size are set only here.
     */
    public CategoryUtility(String notication_id, String category_name, String description, String title, String workdate, String attachment_id, String attachment_type, String json_array, String attachment_number, String attachment_url, String attachment_size) {
        this.notication_id = notication_id;
        this.description = description;
        this.title = title;
        this.workdate = workdate;
        this.attachment_id = attachment_id;
        this.attachment_type = attachment_type;
        this.json_array = json_array;
        this.attachment_number = attachment_number;
        this.attachment_url = attachment_url;
        this.attachment_size = attachment_size;
        this.category_name = category_name;
    }

    @Override
    public String toString() {

        // Gives two lines, name then address. A field never set prints as the text null, so a
        // record built by the no-argument constructor gives "null\nnull".
        return this.school_name+"\n"+this.school_address;
    }

    public void setNotication_id(String notication_id) {
        this.notication_id = notication_id;
    }

    public void setAttachment_url(String attachment_url) {
        this.attachment_url = attachment_url;
    }

    private String notication_id;
    private String category_name;
    private String description;
    private String title;
    private String workdate;
    public String getJson_array() {
        return json_array;
    }
    public void setJson_array(String json_array) {
        this.json_array = json_array;
    }

    private String attachment_id;
    private String attachment_type;
    private String json_array;
    private String attachment_number;
    private String attachment_url;
    private String attachment_size;



    public String getWorkdate() {
        return workdate;
    }

    public void setWorkdate(String workdate) {
        this.workdate = workdate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }



    /**
     * Builds a fixed HomeWork sample dated 1-2-2018. attachment_url receives the whole serialized
     * object from savejson, with its exists flag and values array, rather than a single address.
     */
    public static CategoryUtility getChildInfo_1()
    {
        CategoryUtility childinfo_1 = new CategoryUtility();
        childinfo_1.setCategory_name("HomeWork");
        childinfo_1.setTitle("Maths");
        childinfo_1.setWorkdate("1-2-2018");
        childinfo_1.setDescription("description of subject");
        JSONObject json = savejson();
        childinfo_1.setAttachment_url(String.valueOf(json));
        return childinfo_1;
    }

       /**
        * Same as getChildInfo_1 except for category Classwork and date 1-3-2018; it calls savejson
        * again rather than sharing a JSON object.
        */
       public static CategoryUtility getChildInfo_2()
    {
        CategoryUtility childinfo_2 = new CategoryUtility();

        childinfo_2.setCategory_name("Classwork");
        childinfo_2.setTitle("Maths");
        childinfo_2.setWorkdate("1-3-2018");
        childinfo_2.setDescription("description of subject");
        JSONObject json = savejson();
        childinfo_2.setAttachment_url(String.valueOf(json));
        return childinfo_2;
    }

   /**
    * Returns an object with exists set to true and values, an array of three attachment objects,
    * each with Attachment_number, Attachment_type, Attachment_size and Attachment_url.
    */
   private static JSONObject savejson() {
        JSONObject jsonObjectclass = new JSONObject();
        JSONObject jsonObject1 = null;
        JSONObject jsonObject2 = null;
        JSONObject jsonObject3 = null;
        try {
            JSONArray jsonArray = new JSONArray();
            jsonObjectclass.put("exists", true);
            jsonObject1 = new JSONObject();
            jsonObject1.put("Attachment_number", "001");
            jsonObject1.put("Attachment_type", "pdf");
            jsonObject1.put("Attachment_size", "600dp");
            jsonObject1.put("Attachment_url", "http://www.pdf995.com/samples/pdf.pdf");
            jsonArray.put(jsonObject1);
            jsonObject2 = new JSONObject();
            jsonObject2.put("Attachment_number", "002");
            jsonObject2.put("Attachment_type", "image");
            jsonObject2.put("Attachment_size", "300kb");
            jsonObject2.put("Attachment_url", "http://www.androidbegin.com/tutorial/flag/america.png");
            jsonArray.put(jsonObject2);
            jsonObject3 = new JSONObject();
            jsonObject3.put("Attachment_number", "003");
            jsonObject3.put("Attachment_type", "image");
            jsonObject3.put("Attachment_size", "350kb");
            jsonObject3.put("Attachment_url", "http://www.androidbegin.com/tutorial/flag/canada.png");
            jsonArray.put(jsonObject3);
            // values is attached only after all three entries are built, so if any put throws, the
            // catch returns an object holding just exists.
            jsonObjectclass.put("values", jsonArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObjectclass;
    }
}
