package in.milanor.DBHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Single helper for the whole app, so every caller shares one SQLiteOpenHelper and one underlying
 * connection to GOGOAPPDRIVER.db.
 */
public class DriverDBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "GOGOAPPDRIVER.db";//Database name
    /**
     * When this number is raised, SQLiteOpenHelper calls onUpgrade on devices that already have
     * the file; onCreate runs only when the file does not exist yet.
     */
    private static final int DATABASE_VERSION = 13;//Database version to handle changes of database
    private static DriverDBHelper mInstance = null;//single shared instance of the helper
    public static final String CHILD_DATA = "Child_Data"; //This table contains information of children coming from notifications
    public static final String CHILD_INFO = "Child_Information_group"; //This table contains children information per school group
    public static final String GROUP_INFO = "Group_info"; // table will contain the groups of the driver with their counts
    public static final String DRIVER_INFO = "Driver_info"; // driver basic information
    public static final String DRIVER_ALL_CHILDREN = "driver_all_children"; // table will contain information of all children and it's status
    public static final String DRIVER_OPEN_GROUP = "driver_open_group";  // all open groups and their status
    public static final String NOTIFICATION_INFO = "Notification_info";

    /**
     * Shared by every method below; each call reassigns it, and an already open helper hands back
     * the same connection.
     */
    SQLiteDatabase db;


    /*implemetation of singleton database*/
    public static synchronized DriverDBHelper getInstance(Context ctx) {

        if (mInstance == null) {
            mInstance = new DriverDBHelper(ctx.getApplicationContext());
        }
        return mInstance;
    }

    /*Constructor for database */

    private DriverDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CHILDNOTIFY = "create table " + CHILD_DATA + "(" + "id" + " VARCHAR," + "Request_id" + " VARCHAR," + "child_id"
                + " VARCHAR," + "Name" + " VARCHAR," + "Image" + " BLOB," + "Address" + " VARCHAR," + "SchoolName VARCHAR," + "Schooladdress VARCHAR)";

        String CHILDDATAINFO = "create table " + CHILD_INFO + "(" + "id" + " VARCHAR," + "child_id" + " VARCHAR," + "Name" + " VARCHAR," +
                "Image" + " BLOB," + "Address" + " VARCHAR," + "SchoolName VARCHAR," + "Schooladdress VARCHAR," + "Distance VARCHAR," + "ETA VARCHAR,"
                + "schoolgroup" + " VARCHAR)";

        String GROUP_IN = "create table " + GROUP_INFO + "(" + "id" + " VARCHAR," + "user_id" + " VARCHAR," + "school_group" + " VARCHAR,"
                + "count VARCHAR)";

        String DRIVERDATA = "create table " + DRIVER_INFO + "(" + "id" + " VARCHAR," + "user_id" + " VARCHAR," + "Name" + " VARCHAR," + "Fathername"
                + " VARCHAR," + "Image" + " BLOB," + "Address" + " VARCHAR," + "Contact" + " VARCHAR," + "Licenceno" + " VARCHAR," +
                "bloodgroup VARCHAR," + "Aadharno" + " VARCHAR," + "ImageName VARCHAR," + "registration_number VARCHAR," + "type_of_vehicle VARCHAR," + "ac_available VARCHAR)";

        String CHILDRENSTATUS = "create table " + DRIVER_ALL_CHILDREN + " ( " + "id" + " VARCHAR ," + "child_id" + " VARCHAR,  name" + " VARCHAR , " + "status"
                + " VARCHAR ) ";

        String GROUPSTATUS = "create table " + DRIVER_OPEN_GROUP + " (" + "group_name" + " VARCHAR, " + "status" + " VARCHAR ) ";

        db.execSQL(CHILDNOTIFY);
        db.execSQL(CHILDDATAINFO);
        db.execSQL(GROUP_IN);
        db.execSQL(DRIVERDATA);
        db.execSQL(CHILDRENSTATUS);
        db.execSQL(GROUPSTATUS);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Opens the database on first use, creating the tables through onCreate if needed; later calls
     * return the cached connection.
     */
    public void getetWriteData() {
        db = this.getWritableDatabase();
    }

    /**
     * Normally returns the same writable connection; it is read-only only when the database cannot
     * be opened for writing.
     */
    public void getReadData() {
        db = this.getReadableDatabase();
    }

    /*This method will insert the information in the driverdatabase of the group*/
    public void addSchoolName(String user_id, String school_name, String count) {
        getetWriteData();
        ContentValues values = new ContentValues();

        values.put("user_id", String.valueOf(user_id));

        values.put("school_group", school_name);       //Enter the data in the table

        values.put("count", count);

        db.insert(GROUP_INFO, null, values);
    }

    //this method will fetch the information according to the user id
    public Cursor getSchoolNames(String user_id) {

        getReadData();

        // The quoted table name is read by SQLite as the table identifier, and the closing quote
        // ends the token, so no space is needed before "where". String.valueOf turns a null id
        // into the text "null", which only matches rows holding that text; passing null as a bind
        // value would throw instead. The caller owns the returned cursor and must close it.
        Cursor res = db.rawQuery("select Distinct * from " + "'" + GROUP_INFO + "'" + "where  " + "user_id" + "  = ?", new String[]{String.valueOf(user_id)});

        return res;
    }

    public Cursor getSchoolNameCount(String user_id, String school_name) {
        getReadData();

        Cursor res = db.rawQuery("select Distinct * from " + "'" + GROUP_INFO + "'" + "where  " + "user_id" + "  = ? AND school_group = ?",
                new String[]{String.valueOf(user_id), String.valueOf(school_name)});

        return res;
    }


    //This method will delete the given group of the user.
    public void deleteSchoolGroup(String user_id, String school_group) {
        getetWriteData();
        // A row is removed only when both the user id and the group name match.
        db.execSQL("DELETE FROM " + GROUP_INFO + " WHERE " + "user_id" + " = ? AND school_group = ?",
                new Object[]{String.valueOf(user_id), String.valueOf(school_group)});
    }

    //This method will delete the data of group
    public void deletegroup() {
        getetWriteData();

        // A null where clause removes every row of the table for all users.
        db.delete(GROUP_INFO, null, null);
    }


    /*this methos will insest the values fron notification class to the database*/
    public void addchildValues(String Request_id, String child_id, String Name, String Image, String Address,
                               String SchoolName, String Schooladdress) {
        getetWriteData();

        ContentValues data = new ContentValues();

        data.put("Request_id", Request_id);

        data.put("child_id", child_id);

        data.put("Name", Name);

        data.put("Image", Image);

        data.put("Address", Address);

        data.put("SchoolName", SchoolName);

        data.put("Schooladdress", Schooladdress);

        db.insert(CHILD_DATA, null, data);
        Log.d("valuesofdatabase", " valuesinserting");
    }

    //this method will delete all the notification child data
    public void deletedata() {
        getetWriteData();
        db.delete(CHILD_DATA, null, null);
    }

    //This method will fetch all the notification data
    public Cursor getnotification() {
        getReadData();


        Cursor res = db.rawQuery("select * from " + "'" + CHILD_DATA + "'", null);
        Log.d("RESCHILDDATA>>>", String.valueOf(res));
        return res;
    }

    public void deletenotificationdata(String Request_id2) {
        getetWriteData();

        // Every notification row sharing this Request_id is removed, including duplicates.
        db.execSQL("DELETE FROM " + CHILD_DATA + " WHERE  Request_id= ?", new Object[]{Request_id2});

    }

    /*this method will get the child names from the group selected*/
    public Cursor getChildNames(String school_name) {
        getReadData();

        Cursor resg = db.rawQuery("select * from " + "'" + CHILD_DATA + "'" + "where  " + "SchoolName" + "  = ?", new String[]{String.valueOf(school_name)});

        Log.d("RESCHILDDATA---->>>", String.valueOf(resg));
        return resg;
    }

    /*this methos will insert the valuein to the child database*/
    public void addchildInfo(String child_id, String Name, String Image, String Address, String SchoolName, String Schooladdress, String schoolgroup) {
        getetWriteData();

        ContentValues datas = new ContentValues();
        datas.put("child_id", child_id);

        datas.put("Name", Name);

        datas.put("Image", Image);

        datas.put("Address", Address);

        datas.put("SchoolName", SchoolName);

        datas.put("Schooladdress", Schooladdress);
        datas.put("schoolgroup", schoolgroup);

        db.insert(CHILD_INFO, null, datas);
        Log.d("valuesofdatabase2", " valuesinserting2");
    }

    /*This method will fetch the child data according to id*/
    public Cursor getChildprofile(String child_id) {
        getReadData();
        Cursor res = db.rawQuery("select * from " + "'" + CHILD_INFO + "'" + "where  " + "child_id" + "  = ?", new String[]{String.valueOf(child_id)});
        Log.d("RESCHILDDATA++++++>>>", String.valueOf(res));
        return res;
    }

    /*This methos will delete data according to id from database*/
    public void deletechilddata(String child_id2) {
        getetWriteData();

        db.execSQL("DELETE FROM " + CHILD_INFO + " WHERE  child_id= ?", new Object[]{child_id2});

    }

    /*this method will instert the information of driver in database*/
    public void adddriverinfo(String name, String fathername, byte[] image, String Contact_no, String Address, String Bloodgroup,
                              String Licence, String Aadhar, String user_id, String imageName, String retrartionNo, String typeOfVeh, String acAvail) {
        getetWriteData();

        ContentValues values = new ContentValues();


        values.put("Name", name);

        values.put("Fathername", fathername);
        Log.d("databasename", String.valueOf(name));

        values.put("Contact", Contact_no);

        values.put("Address", Address);

        values.put("bloodgroup", Bloodgroup);

        values.put("Licenceno", Licence);

        values.put("Aadharno", Aadhar);
        values.put("user_id", user_id);
        values.put("ImageName", imageName);
        values.put("registration_number", retrartionNo);
        values.put("type_of_vehicle", typeOfVeh);
        values.put("ac_available", acAvail);

        db.insert(DRIVER_INFO, null, values);

    }

    /*This method will update the count of the group*/
    public void updateSchoolNameCount(String sgroup, String count) {
        getetWriteData();
        ContentValues values = new ContentValues();

        values.put("count", count);     //Enter the data in the table
        // Matches on the group name alone, so every row with this name gets the new count,
        // whatever its user_id.
        db.update(GROUP_INFO, values, " " + "school_group" + " = ?", new String[]{sgroup});

    }

    public Cursor getdriverinfo(String user_id) {
        getReadData();


        Cursor res = db.rawQuery("select * from " + "'" + DRIVER_INFO + "' where  " + "user_id" + "  = ?", new String[]{String.valueOf(user_id)});
        Log.d("RESCHILDDATA*****", String.valueOf(res));
        return res;

    }

    /*This method will update the driver information*/
    public void updateDriverInfo(String name, String fathername, byte[] image, String Contact_no, String Address, String Bloodgroup,
                                 String Licence, String Aadhar, String user_id, String registered_Vehicle_no, String vehicle_type, String ac_available) {
        getetWriteData();

        ContentValues values = new ContentValues();

        values.put("Name", name);

        values.put("Fathername", fathername);

        values.put("Image", image);

        values.put("Contact", Contact_no);

        values.put("Address", Address);

        values.put("bloodgroup", Bloodgroup);

        values.put("Licenceno", Licence);

        values.put("Aadharno", Aadhar);

        values.put("registration_number", registered_Vehicle_no);

        values.put("type_of_vehicle", vehicle_type);

        values.put("ac_available", ac_available);


        // Rows are matched by user_id; if none match, nothing changes and no row is inserted.
        db.update(DRIVER_INFO, values, " " + "user_id" + " = ?", new String[]{user_id});

    }

    /*This method will update the driver pic*/
    public boolean updateDriverImage(String user_id, String image) {
        getetWriteData();

        ContentValues values = new ContentValues();

        values.put("ImageName", image);
        db.update(DRIVER_INFO, values, " user_id = ?", new String[]{user_id});
        // Returns true whether or not any row had this user_id.
        return true;
    }

    /*This method will update the user id of driver*/
    public boolean updatedriverid(String user_id, String name) {
        getetWriteData();
        ContentValues contentValues = new ContentValues();
        contentValues.put("user_id", user_id);
        Log.d("updated data", String.valueOf(user_id));

        // Matched by Name, so every driver row with the same name receives this user_id.
        db.update(DRIVER_INFO, contentValues, "Name = ?", new String[]{String.valueOf(name)});

        return true;
    }

    //This method will delete all the information in the driver profile
    public void deletedriverdata() {
        getetWriteData();

        db.delete(DRIVER_INFO, null, null);
    }


    /*this method will fetch the information from the child information database in ascending order of distance*/
    public Cursor getChildInfo(String school_name) {
        getReadData();

        Cursor res = db.rawQuery("select * from " + "'" + CHILD_INFO + "'" + "where  " + "schoolgroup" + "  = ? ORDER BY Distance ", new String[]{String.valueOf(school_name)});
        Log.d("RESCHILDDATA++++++>>>", String.valueOf(res));
        return res;
    }

    //This method will delete all the infor in child information database
    public void deletechilddata() {
        getetWriteData();

        db.delete(CHILD_INFO, null, null);
    }

    /* update the group of the child*/
    public boolean updateData(String child_id, String Group) {
        getetWriteData();
        ContentValues contentValues = new ContentValues();
        contentValues.put("schoolgroup", Group);
        Log.d("updated data", String.valueOf(Group));

        db.update(CHILD_INFO, contentValues, "child_id = ?", new String[]{child_id});

        return true;
    }

    //This method will insert the new values in the all children status database
    public void insert_children(String child_id, String name, String init_status) {
        getetWriteData();
        ContentValues values = new ContentValues();
        values.put("child_id", child_id);
        values.put("status", init_status);
        values.put("name", name);
        db.insert(DRIVER_ALL_CHILDREN, null, values);
        Log.d("In ChildDatabase", " Values for status");

    }

    /**
     * Every row with this child_id gets the new status; with no match nothing changes.
     */
    public void updateChildStatus(String child_id, String updated_status) {
        getetWriteData();
        ContentValues values = new ContentValues();

        values.put("status", updated_status);     //Enter the data in the table
        db.update(DRIVER_ALL_CHILDREN, values, " child_id = ?", new String[]{child_id});

    }

    public Cursor getAllChildrenStatus() {
        getReadData();


        Cursor res = db.rawQuery("select * from " + "'" + DRIVER_ALL_CHILDREN + "'", null);
        Log.d("RESCHILDDATA++++++>>>", String.valueOf(res));
        return res;

    }

    public Cursor getChildStatus(String child_id) {
        getReadData();
        Cursor res = db.rawQuery("select status from " + "'" + DRIVER_ALL_CHILDREN + "' WHERE child_id" + " = ?", new String[]{String.valueOf(child_id)});
        return res;
    }

    //This method will return the numnber of students in the group


    public Cursor getSchoolCount(String schoolname) {

        getReadData();
        Cursor res = db.rawQuery("select count from " + "'"
                + GROUP_INFO + "' where " + "school_group" + " = ?", new String[]{String.valueOf(schoolname)});
        // Builds the text only for the log; the query above binds the name as a parameter.
        Log.d("Mylocationedit = ", "select count from " + "'"
                + GROUP_INFO + "' where " + "school_group" + " ='" + schoolname + "' )");
        return res;
    }

    public Cursor getSchoolCount(String schoolname, String user_id) {

        getReadData();
        Cursor res = db.rawQuery("select count from " + "'" + GROUP_INFO + "' where user_id = ? AND " +
                "school_group" + " = ?", new String[]{String.valueOf(user_id), String.valueOf(schoolname)});
        return res;
    }

    /**
     * The three deletes run one after another with no transaction. If a later one throws, the
     * earlier ones stay done and the error is only printed. CHILD_DATA, CHILD_INFO and
     * DRIVER_ALL_CHILDREN are not cleared.
     */
    public void deleteRecords() {
        getetWriteData();

        try {
            db.execSQL("DELETE FROM " + GROUP_INFO);
            db.execSQL("DELETE FROM " + DRIVER_OPEN_GROUP);
            db.execSQL("DELETE FROM " + DRIVER_INFO);

        } catch (SQLiteException e) {
            e.printStackTrace();
        }

    }

    // Open new group inside the db to keep track of all active groups
    public void makethisGroupActive(String groupName) {
        getetWriteData();
        ContentValues values = new ContentValues();
        values.put("group_name", groupName);
        values.put("status", "active");
        db.insert(DRIVER_OPEN_GROUP, null, values);
    }


    /**
     * Returns the number of rows in the open-group table: 0 means no active group, and a name
     * added twice counts as 2.
     */
    public long isAnyActiveGroupExists() {

        getetWriteData();
        long cnt = DatabaseUtils.queryNumEntries(db, DRIVER_OPEN_GROUP);
        return cnt;
    }

    public Cursor fetchActiveGroup() {
        getReadData();
        Cursor res = db.rawQuery("select * from " + "'" + DRIVER_OPEN_GROUP + "'", null);
        return res;
    }

    public void removeThisActiveGroup(String groupname) {
        getetWriteData();
        // Removes every row with this name, so duplicates from repeated activation all go at once.
        db.execSQL("DELETE FROM " + DRIVER_OPEN_GROUP + " WHERE group_name= ?", new Object[]{String.valueOf(groupname)});
    }
    /**
     * The two renames are separate statements with no transaction. If the second fails, GROUP_INFO
     * has the new name while the open-group table keeps the old one.
     */
    public void changeGroupName(String user_id, String oldname, String newname){
        getetWriteData();
        ContentValues values = new ContentValues();

        values.put("school_group", newname);     //Enter the data in the table
        // Renames the group for every user that has a group of this name.
        db.update(GROUP_INFO, values, " " + "school_group" + " = ?", new String[]{oldname});

        ContentValues cv = new ContentValues();
        cv.put("group_name",newname);
        db.update(DRIVER_OPEN_GROUP,cv," group_name = ?",new String[]{oldname});
// Closes the shared connection. The next method that calls getetWriteData or getReadData reopens
// it through the helper, but a cursor that a caller still holds from this connection can no longer
// be read.
db.close();

    }
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        try {
            db.close();
            Log.d("CLoseDatabase", " closed");
        } catch (Exception e) {
            Log.d("CLoseDatabase", " exception");
        }
    }



}
