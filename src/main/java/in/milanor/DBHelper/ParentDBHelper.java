/*
 * Stores and reads the parent app's local records in one SQLite database through a single shared
 * helper: children, parents, drivers, daily pick-up and drop status, per-child coordinates and
 * image URLs. getInstance builds the helper once, and its constructor opens a writable database at
 * once, so onCreate or onUpgrade runs then. Most methods first call getetWriteData or getReadData
 * to put a connection into the shared field db; others use a local connection, and some close it.
 * They then insert, update, delete or query by parent_id, child_id, Driver_id or user_id. No table
 * declares a key, so inserting the same id twice yields two rows.
 */
package in.milanor.DBHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * The file name and version passed to SQLiteOpenHelper decide the path taken: onCreate runs for a
 * missing file, and onUpgrade runs when the stored version is lower than DATABASE_VERSION.
 */
public class ParentDBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "CHILD.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade for existing installs, whose steps
     * are keyed to versions 15 and 16.
     */
    private static final int DATABASE_VERSION = 16;
    /**
     * Shared connection that getetWriteData and getReadData overwrite on each call; methods that
     * declare a local db hide this field and leave it untouched.
     */
    SQLiteDatabase db;
    /**
     * Held statically, so the helper and its connection live as long as the process keeps this
     * class loaded.
     */
    private static ParentDBHelper mInstance = null;

    /**
     * These strings are the on-disk table names and are concatenated straight into SQL, so
     * renaming one without a migration leaves the existing table unreachable.
     */
    public static final String CHILD_INFO_TABLE = "Cild_info_details";
    public static final String PARENT_INFO = "Parent_Info";
    public static final String DRIVER_INFO = "Driver_Info";

    public static final String STATUS_TABLE = "Statusdetails";
    public static final String ImageTable = "image_table";
    public static final String LatLngChild="latlng_Child";


    /**
     * synchronized keeps two threads from each building a helper, and the application context
     * avoids holding on to an Activity passed in as ctx.
     */
    public static synchronized ParentDBHelper getInstance(Context ctx) {

        if (mInstance == null) {
            mInstance = new ParentDBHelper(ctx.getApplicationContext());
        }
        return mInstance;
    }

    private ParentDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Opening here forces schema creation or upgrade to run during construction, on whichever
        // thread first calls getInstance.
        this.getWritableDatabase();
    }

    // Method is called during creation of the database
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Every column is free text or BLOB with no key or constraint; the four stage columns hold
        // whatever strings the add and update status methods are given.
        String status = "create table " + STATUS_TABLE + " (id VARCHAR,parent_id VARCHAR,child_id VARCHAR,Date VARCHAR," +
                "Picked_from_home VARCHAR,Droped_to_school VARCHAR,Picked_from_school VARCHAR,Dropped_to_home VARCHAR" + ")";
        // The child table carries its own four coordinate columns, separate from latlng_Child; the
        // two sets are written by different methods and are not kept in step by this class.
        String child_details = "create table " + CHILD_INFO_TABLE + " (id VARCHAR,parent_id VARCHAR,child_id VARCHAR," +
                "Name VARCHAR,Image BLOB, Father VARCHAR,Mother VARCHAR ,Contact VARCHAR,Address VARCHAR ," +
                "BloodGroup VARCHAR,SchoolName VARCHAR,Class VARCHAR,Section VARCHAR," +
                "Schoolid VARCHAR,Rollno VARCHAR,Schooladdress VARCHAR,Pickup_point VARCHAR,Driver_id VARCHAR, status VARCHAR," +
                " school_address_latitude VARCHAR, school_address_longitude VARCHAR,pick_address_latitude VARCHAR , pick_address_longitude VARCHAR," +
                " ImageName VARCHAR, image_url VARCHAR" + ")";
        String driverdata = "create table " + DRIVER_INFO + "(id VARCHAR, parent_id VARCHAR,child_id VARCHAR, Name VARCHAR, Image BLOB," +
                "Contact VARCHAR,Father VARCHAR,Address VARCHAR, bloodgroup VARCHAR,Licenceno VARCHAR,Aadharno VARCHAR,Driver_id VARCHAR)";
        String parentdata = "create table " + PARENT_INFO + "(id VARCHAR, parent_id VARCHAR, Name VARCHAR, Image BLOB,Contact VARCHAR,Address VARCHAR, " +
                "bloodgroup VARCHAR, ImageName VARCHAR, image_url VARCHAR)";
        String latlng_Child="create table "+LatLngChild+" (id VARCHAR, child_id VARCHAR, school_address_latitude VARCHAR, school_address_longitude VARCHAR," +
                "pick_address_latitude VARCHAR , pick_address_longitude VARCHAR )";
        // Maps a user id to an image URL; the same statement is repeated in onUpgrade for installs
        // older than version 16.
        String image = "create table " + ImageTable + " (user_id VARCHAR, image_url VARCHAR)";
        // No table refers to another, so the order of these creates has no effect.
        db.execSQL(status);
        db.execSQL(child_details);
        db.execSQL(driverdata);
        db.execSQL(parentdata);
        db.execSQL(latlng_Child);
        db.execSQL(image);
    }

    // Method is called during an upgrade of the database,
    // e.g. if you increase the database version
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps are cumulative, with no else: an install at version 14 gets both image_url columns
        // and then image_table, while one at version 15 only gets the table. A fresh install never
        // reaches here, because onCreate already builds both.
        if (oldVersion < 15) {
            db.execSQL("ALTER TABLE " + CHILD_INFO_TABLE + " ADD COLUMN image_url VARCHAR ");
            db.execSQL("ALTER TABLE " + PARENT_INFO + " ADD COLUMN image_url VARCHAR ");
        }
        if (oldVersion < 16) {
            db.execSQL("create table " + ImageTable + " (user_id VARCHAR, image_url VARCHAR)");
        }
    }

    /**
     * getWritableDatabase hands back the open connection if there is one and reopens it otherwise,
     * which is why calls still work after another method has closed the connection.
     */
    public void getetWriteData() {
        db = this.getWritableDatabase();
    }

    /**
     * On a writable database, getReadableDatabase normally returns the same connection as the
     * write path.
     */
    public void getReadData() {
        db = this.getReadableDatabase();
    }

    /**
     * Inserts a new child row with only these columns filled; Father, Class, ImageName and the
     * other columns stay NULL. Returns true whatever insert reports.
     */
    public boolean addValuesWithDriverId(String parent_id, String child_id, String name, byte[] Image_array, String driverId,
                                         String schoolAddress, String pickAddress, String school_lat, String school_long, String pick_lat, String pick_long) {

        this.getetWriteData();
        ContentValues values = new ContentValues();
        values.put("parent_id", parent_id);
        values.put("child_id", child_id);
        // String.valueOf turns a null name into the text "null", so the stored Name is never NULL.
        values.put("Name", String.valueOf(name));
        Log.d("databasename", String.valueOf(name));
        values.put("Image", Image_array);
        values.put("Driver_id", driverId);
        values.put("Schooladdress", schoolAddress);
        values.put("Pickup_point", pickAddress);
        values.put("school_address_latitude",school_lat);
        values.put("school_address_longitude",school_long);
        values.put("pick_address_latitude",pick_lat);
        values.put("pick_address_longitude",pick_long);
        db.insert(CHILD_INFO_TABLE, null, values);
        Log.d("driver id = ", " driverId + " + driverId);
        return true;
    }

    /**
     * Changes every child row carrying this child_id. Closing here closes the shared connection,
     * which the next getetWriteData or getReadData reopens.
     */
    public void updateValuesWithDriverId(String child_id, String schoolAddress, String pickAddress, String school_lat, String school_long, String pick_lat, String pick_long) {

        this.getetWriteData();
        ContentValues values = new ContentValues();
        values.put("Schooladdress", schoolAddress);
        values.put("Pickup_point", pickAddress);
        values.put("school_address_latitude",school_lat);
        values.put("school_address_longitude",school_long);
        values.put("pick_address_latitude",pick_lat);
        values.put("pick_address_longitude",pick_long);
        db.update(CHILD_INFO_TABLE, values, " child_id = ?", new String[]{child_id});
        Log.d("updatedatabasename", schoolAddress + " " + pickAddress);
        db.close();
    }

    /**
     * DISTINCT * collapses rows that are identical in every column, such as those left by
     * inserting the same child twice with the same values.
     */
    public Cursor getChildNames(String parent_id) {
        this.getReadData();
        Cursor res = db.rawQuery("select Distinct * from '" + CHILD_INFO_TABLE + "'" + "where" +
                "  parent_id  " + "= ? ORDER BY 'Name' ", new String[]{String.valueOf(parent_id)});
        Log.d("RESCHILDDATA*****", String.valueOf(res));
        return res;
    }

    public Cursor getChild(String child_id) {
        this.getReadData();
        Cursor res = db.rawQuery("select Distinct * from '" + CHILD_INFO_TABLE + "' where" + "  child_id  " + "= ?", new String[]{String.valueOf(child_id)});
        Log.d("RESCHILDDATA*****", String.valueOf(res));
        return res;
    }

    public void update_School_ID(String child_id, String school_id) {
        this.getetWriteData();
        ContentValues values = new ContentValues();
        values.put("Schoolid", school_id);
        db.update(CHILD_INFO_TABLE, values, " child_id = ?", new String[]{child_id});
    }

    /**
     * Returns "" when no row matches, and the first row's Schoolid when several do.
     */
    public String getSchool_id(String child_id) {
        this.getReadData();
        String school_id="";
        Cursor res = db.rawQuery("select Schoolid from '" + CHILD_INFO_TABLE + "'" + "where" +
                "  child_id  " + "= ?", new String[]{String.valueOf(child_id)});
        if(res!=null && res.moveToFirst())
        {
            school_id = res.getString(res.getColumnIndex("Schoolid"));
        }

        return school_id;
    }

    /**
     * Each call adds another status row, so one child and date can end up with several rows that
     * getstatus returns together.
     */
    public void addstatus(String parent_id, String child_id, String date, String pickedhome,
                          String droppedschool, String pickedschool, String droppedhome) {
        this.getetWriteData();
        ContentValues values = new ContentValues();
        values.put("parent_id", parent_id);
        values.put("child_id", child_id);
        values.put("Date", date);
        values.put("Picked_from_home", pickedhome);
        Log.d("databasename", String.valueOf(pickedhome));
        values.put("Droped_to_school", droppedschool);
        values.put("Picked_from_school", pickedschool);
        values.put("Dropped_to_home", droppedhome);

        db.insert(STATUS_TABLE, null, values);
        Log.d("valuesofdatabase", " valuesinserting");
    }

    /**
     * Date is compared as exact text, so callers must pass the same date format that addstatus
     * stored.
     */
    public Cursor getstatus(String child_id, String date) {
        this.getReadData();
        Cursor res = db.rawQuery("select * from '" + STATUS_TABLE + "'" + "where" +
                "  child_id  " + "= ?" + " AND " + "Date" + " = ?",
                new String[]{String.valueOf(child_id), String.valueOf(date)});
        Log.d("RESCHILDDATA*****", String.valueOf(res));
        return res;
    }

    /**
     * child_id and Date are written with the values already used in the where clause, so only
     * Droped_to_school changes. With no matching row nothing is inserted, yet the method still
     * returns true.
     */
    public boolean updatestatusDatadropschool(String child_id, String date, String droppedschool) {
        this.getetWriteData();
        ContentValues values = new ContentValues();
        values.put("child_id", child_id);
        values.put("Date", date);
        values.put("Droped_to_school", droppedschool);

        db.update(STATUS_TABLE, values, " child_id = ? AND Date = ?", new String[]{child_id, date});
        return true;
    }

    /**
     * Sets only the drop-to-home stage for every row matching this child and date.
     */
    public boolean updatestatusDatadrophome(String child_id, String date, String droppedhome) {
        this.getetWriteData();
        ContentValues values = new ContentValues();
        values.put("Dropped_to_home", droppedhome);
        db.update(STATUS_TABLE, values, " child_id = ? AND Date = ?", new String[]{child_id, date});
        return true;
    }

    /**
     * Sets only Picked_from_school for the matching rows; like the other status updates, it
     * returns true even when zero rows match.
     */
    public boolean updatestatusData(String child_id, String date, String pickedschool) {
        this.getetWriteData();
        ContentValues values = new ContentValues();
        values.put("Picked_from_school", pickedschool);

        db.update(STATUS_TABLE, values, " child_id = ? AND Date = ?", new String[]{child_id, date});
        return true;
    }

    /**
     * Full child insert covering every column except id and image_url, which updateChildImage_url
     * fills later.
     */
    public boolean addeditchilfinfo(String parent_id, String child_id, String name, byte[] Image_array,
                                    String father_name, String mother_name, String Address, String Contact_no,
                                    String Bloodgroup, String school_name, String childclass, String section,
                                    String schoolid, String roll, String SchoolAddress, String pickup_point,
                                    String driver_id, String school_lat,String school_long, String pick_lat,
                                    String pick_long, String image_name, String status) {

        this.getetWriteData();
        ContentValues values = new ContentValues();
        values.put("parent_id", parent_id);
        values.put("child_id", child_id);
        values.put("Name", String.valueOf(name));
        Log.d("parentdbHelper ", String.valueOf(name));
        values.put("Image", Image_array);
        values.put("Father", father_name);
        values.put("Mother", mother_name);
        values.put("Contact", Contact_no);
        values.put("Address", Address);
        values.put("BloodGroup", Bloodgroup);
        values.put("SchoolName", school_name);
        values.put("Class", childclass);
        values.put("Section", section);
        values.put("Schoolid", schoolid);
        values.put("Rollno", roll);
        values.put("Schooladdress", SchoolAddress);
        values.put("Pickup_point", pickup_point);
        values.put("Driver_id", driver_id);
        values.put("school_address_latitude",school_lat);
        values.put("school_address_longitude",school_long);
        values.put("pick_address_latitude",pick_lat);
        values.put("pick_address_longitude",pick_long);
        values.put("ImageName", image_name);
        values.put("status", status);

        db.insert(CHILD_INFO_TABLE, null, values);
        Log.d("valuesofdatabase", " valuesinserting");
        return true;
    }

    /**
     * Rewrites the profile columns but leaves Name, parent_id, Driver_id, ImageName, status and
     * image_url as they were.
     */
    public void updatechildinfo(String child_id, String name, byte[] Image_array, String father_name,
                                String mother_name, String Address, String Contact_no, String Bloodgroup,
                                String school_name, String childclass, String section, String schoolid,
                                String roll, String SchoolAddress, String pickup_point, String school_lat,
                                String school_long, String pick_lat, String pick_long) {
        this.getetWriteData();
        ContentValues values = new ContentValues();

        values.put("Image", Image_array);
        values.put("Father", father_name);
        values.put("Mother", mother_name);
        values.put("Contact", Contact_no);
        values.put("Address", Address);
        values.put("BloodGroup", Bloodgroup);
        values.put("SchoolName", school_name);
        values.put("Class", childclass);
        values.put("Section", section);
        values.put("Schoolid", schoolid);
        values.put("Rollno", roll);
        values.put("Schooladdress", SchoolAddress);
        values.put("Pickup_point", pickup_point);
        values.put("school_address_latitude",school_lat);
        values.put("school_address_longitude",school_long);
        values.put("pick_address_latitude",pick_lat);
        values.put("pick_address_longitude",pick_long);

        db.update(CHILD_INFO_TABLE, values, " child_id = ?", new String[]{child_id});
        Log.d("Editvaluesofdatabase", " EditvaluesChildInfoTable");
    }

    /**
     * Uses a local connection, so the shared db field keeps whatever it last held.
     */
    public boolean updatechild_Image(String child_id, String imageName) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ImageName", imageName);
        db.update(CHILD_INFO_TABLE, values,   " child_id = ?",new String[]{child_id});
        return true;
    }

    /**
     * Returns every child row for the parent, with no ordering or duplicate removal.
     */
    public Cursor getChildInfoDriver(String parent_id) {
        this.getReadData();
        Cursor res = db.rawQuery("select * from '" + CHILD_INFO_TABLE + "'" + " where" +
                "  parent_id  " + "= ?", new String[]{String.valueOf(parent_id)});
        Log.d("RESCHILDDATA*****", String.valueOf(res));
        return res;
    }

    public Cursor getchildinfo(String child_id) {
        this.getReadData();
        Cursor res = db.rawQuery("select * from '" + CHILD_INFO_TABLE + "'" + "where" +
                "  child_id  " + "= ?", new String[]{String.valueOf(child_id)});
        Log.d("RESCHILDDATA*****", String.valueOf(res));
        return res;
    }
    /**
     * Returns only the Schoolid, Class and Section columns; callers must read them by these names
     * or in this order.
     */
    public Cursor getSchoolInfo(String child_id) {
        this.getReadData();
        Cursor res = db.rawQuery("select Schoolid,Class,Section FROM '" + CHILD_INFO_TABLE + "'" + " where" +
                " child_id " + "= ?", new String[]{String.valueOf(child_id)});
        Log.d("RESCHOOLDATA ***", String.valueOf(res));
        return res;
    }

    /**
     * COLLATE NOCASE sorts without regard to case, so "bob" comes before "Carl"; under the default
     * binary order, "Carl" would come first.
     */
    public Cursor getAllChildInfo(String parent_id)
    {
         this.getReadData();
        Cursor c=db.rawQuery("SELECT * FROM '" + CHILD_INFO_TABLE + "' where  parent_id  = ? ORDER BY Name COLLATE NOCASE",
                new String[] {String.valueOf(parent_id)});

        return c;
    }

    /**
     * Runs the same query as getChildInfoDriver, returning full child rows for the parent.
     */
    public Cursor getchildid(String parent_id) {
        this.getReadData();
        Cursor res = db.rawQuery("select * from '" + CHILD_INFO_TABLE + "'" + "where" +
                "  parent_id  " + "= ?", new String[]{String.valueOf(parent_id)});
        Log.d("RESCHILDDATA*****", String.valueOf(res));
        return res;
    }


    /**
     * Besides Name and Image it also writes parent_id, which can move every matching child row to
     * another parent.
     */
    public boolean updateData(String parent_id, String child_id, String name, byte[] Image_array) {
        this.getetWriteData();
        ContentValues values = new ContentValues();
        values.put("parent_id", parent_id);
        values.put("child_id", child_id);
        values.put("Name", String.valueOf(name));
        Log.d("databasename", String.valueOf(name));
        values.put("Image", Image_array);

        db.update(CHILD_INFO_TABLE, values, " child_id = ?", new String[]{child_id});
        return true;
    }

    /**
     * String.valueOf stores a null driver_id as the text "null", unlike a direct put, which would
     * store NULL.
     */
    public boolean updateDriver(String child_id, String driver_id, String status) {
        this.getetWriteData();
        ContentValues values = new ContentValues();
        values.put("Driver_id", String.valueOf(driver_id));
        values.put("status", status);

        db.update(CHILD_INFO_TABLE, values, " child_id = ?", new String[]{child_id});
        return true;
    }

    public boolean updatechildiMAGE(String child_id, byte[] Image_array) {
        this.getetWriteData();
        ContentValues values = new ContentValues();

        values.put("Image", Image_array);

        db.update(CHILD_INFO_TABLE, values, " child_id = ?", new String[]{child_id});
        return true;
    }

    /**
     * Each call adds a driver row tied to one child, so a driver serving two children has two
     * rows.
     */
    public void
    adddriverinfo(String parent_id, String child_id, String name, byte[] Image_array,
                  String Contact_no, String father, String Address, String Bloodgroup,
                  String Licence, String Aadhar, String driver_id) {

        this.getetWriteData();
        ContentValues values = new ContentValues();
        values.put("parent_id", parent_id);
        values.put("child_id", child_id);
        values.put("Name", name);
        Log.d("databasename", String.valueOf(name));
        values.put("Image", Image_array);
        values.put("Contact", Contact_no);
        values.put("Father", father);
        values.put("Address", Address);
        values.put("bloodgroup", Bloodgroup);
        values.put("Licenceno", Licence);
        values.put("Aadharno", Aadhar);
        values.put("Driver_id", driver_id);

        db.insert(DRIVER_INFO, null, values);

        Log.d("valuesofdatabase", " valuesinserting");
    }

    /**
     * Driver rows are found by child_id, not by Driver_id.
     */
    public Cursor getdriverinfo(String child_id) {
        this.getReadData();
        Cursor res = db.rawQuery("select * from '" + DRIVER_INFO + "'" + "where" +
                "  child_id  " + "= ?", new String[]{String.valueOf(child_id)});
        Log.d("RESCHILDDATA*****", String.valueOf(res));
        return res;
    }

    /**
     * Matches on Driver_id, so every row for that driver takes the given parent_id and child_id.
     * For example, if driver D has rows for children c1 and c2, an update passing c1 sets both
     * rows to c1.
     */
    public boolean updateDriverData(String parent_id, String child_id, String name, byte[] Image_array,
                                    String Contact_no, String father, String Address,
                                    String Bloodgroup, String Licence, String Aadhar, String driver_id) {

        this.getetWriteData();
        ContentValues values = new ContentValues();
        values.put("parent_id", parent_id);
        values.put("child_id", child_id);
        values.put("Name", name);
        Log.d("databasename", String.valueOf(name));
        values.put("Image", Image_array);
        values.put("Contact", Contact_no);
        values.put("Father", father);
        values.put("Address", Address);
        values.put("bloodgroup", Bloodgroup);
        values.put("Licenceno", Licence);
        values.put("Aadharno", Aadhar);
        values.put("Driver_id", driver_id);

        db.update(DRIVER_INFO, values, " Driver_id = ?", new String[]{driver_id});
        return true;
    }

    /**
     * image_url is left NULL here; updateParentImage_url fills it.
     */
    public void addparentinfo(String parent_id, String name, byte[] Image_array,
                              String Contact_no, String Address, String Bloodgroup, String imageName) {
        this.getetWriteData();
        ContentValues values = new ContentValues();
        values.put("parent_id", parent_id);
        values.put("Name", name);
        Log.d("databasename", String.valueOf(name));
        values.put("Image", Image_array);
        values.put("Contact", Contact_no);
        values.put("Address", Address);
        values.put("bloodgroup", Bloodgroup);
        values.put("ImageName", imageName);

        db.insert(PARENT_INFO, null, values);
        Log.d("valuesofdatabase", " valuesinserting");
        Log.d(parent_id + " " + name + " ", Contact_no + " " + Address);
    }

    /**
     * Returns all rows for the parent; repeated addparentinfo calls make this return more than one
     * row.
     */
    public Cursor getparentinfo(String parent_id) {
        this.getReadData();
        Cursor res = db.rawQuery("select * from '" + PARENT_INFO + "'" + "where" +
                "  parent_id  " + "= ?", new String[]{String.valueOf(parent_id)});
        Log.d("RESCHILDDATA*****", String.valueOf(res));
        return res;
    }

    /**
     * Updates every parent row with this parent_id.
     */
    public boolean updateParentImage_url(String parent_id, String image_url) {
        this.getetWriteData();
        ContentValues values = new ContentValues();
        values.put("image_url", image_url);
        db.update(PARENT_INFO, values,   " parent_id = ?",new String[]{parent_id});
        return true;
    }
    /**
     * Sets the child's remote image URL, separate from the Image BLOB and ImageName columns.
     */
    public boolean updateChildImage_url(String child_id, String image_url) {
        this.getetWriteData();
        ContentValues values = new ContentValues();
        values.put("image_url", image_url);

        db.update(CHILD_INFO_TABLE, values, " child_id = ?", new String[]{child_id});

        return true;
    }
    /**
     * Stores the parent's image file name in ImageName; the BLOB and URL columns are left alone.
     */
    public boolean updateParentImage(String parent_id, String imageName) {
        this.getetWriteData();
        ContentValues values = new ContentValues();
        values.put("ImageName", imageName);
        db.update(PARENT_INFO, values, " parent_id = ?", new String[]{parent_id});
        return true;
    }

    /**
     * parent_id is the match key only and is not rewritten; ImageName and image_url are untouched.
     */
    public boolean updateParentData(String parent_id, String name, byte[] Image_array,
                                    String Contact_no, String Address, String Bloodgroup) {
        this.getetWriteData();
        ContentValues values = new ContentValues();
        values.put("Name", name);
        Log.d("databasename", String.valueOf(name));
        values.put("Image", Image_array);
        values.put("Contact", Contact_no);
        values.put("Address", Address);
        values.put("bloodgroup", Bloodgroup);

        db.update(PARENT_INFO, values,   " parent_id = ?",new String[]{parent_id});
        return true;
    }

    /**
     * Local connection, as in updatechild_Image; the shared field is not changed.
     */
    public boolean updateParentiMAGE(String parent_id, byte[] Image_array) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("Image", Image_array);
        db.update(PARENT_INFO, values,   " parent_id = ?",new String[]{parent_id});
        return true;
    }

    /**
     * Clears both the child and parent tables but leaves the status, driver, latlng_Child and
     * image_table rows in place.
     */
    public void deletechilddata() {
        this.getetWriteData();
        db.delete(CHILD_INFO_TABLE, null, null);
        db.delete(PARENT_INFO, null, null);
    }

    /**
     * Closes the local connection, which is the same object the helper caches, so the shared
     * field's connection is closed too until the next get call reopens it.
     */
    public void deleteparentdata() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(PARENT_INFO, null, null);
        db.close();
    }

    /**
     * Adds a coordinate row; calling it again for the same child adds a second row instead of
     * replacing the first.
     */
    public void insertLatLngAddress_Child(String child_id,  String school_latitude, String school_longitude,
                                          String pick_latitude, String pick_longitude)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("child_id",child_id);
        values.put("school_address_latitude",school_latitude);
        values.put("school_address_longitude",school_longitude);
        values.put("pick_address_latitude",pick_latitude);
        values.put("pick_address_longitude",pick_longitude);


        db.insert(LatLngChild, null, values);

        // Close database instance
        db.close();
    }

        /**
         * Only changes existing rows, so for a child that insertLatLngAddress_Child never saw,
         * zero rows change and nothing is saved.
         */
        public void updateLatLngAddress_Child(String child_id, String school_latitude, String school_longitude,
                                          String pick_latitude, String pick_longitude)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("school_address_latitude",school_latitude);
        values.put("school_address_longitude",school_longitude);
        values.put("pick_address_latitude",pick_latitude);
        values.put("pick_address_longitude",pick_longitude);
        Log.d("saving ", "saving");
        Log.d("id = "+ child_id+" "+school_latitude+" "+school_longitude,pick_latitude+" "+pick_longitude);
        db.update(LatLngChild, values,   " child_id = ?",new String[]{child_id});

        // Close database instance
        db.close();
    }

    /**
     * The query binds child_id as a parameter; the quoted id and closing parenthesis appear only
     * in the logged text.
     */
    public Cursor getChildLatitudeLongitude(String child_id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select * from '" + LatLngChild + "'" + " where" +
                "  child_id " + "= ?", new String[]{String.valueOf(child_id)});
        Log.d("query = ", "select * from '" + LatLngChild + "'" + " where" +
                "  child_id " + "='" + child_id + "' )") ;
        Log.d("child id at database = ",child_id);
        return res;
    }


    /**
     * Deletes only from the child table, so that child's status, driver and coordinate rows
     * remain.
     */
    public boolean removeChild(String user_id) {
        this.getetWriteData();
        db.delete(CHILD_INFO_TABLE, " child_id = ?", new String[]{user_id});
        return true;
    }

    /**
     * Returns just the two address columns, without the coordinates.
     */
    public Cursor getSchoolAndPickAddress(String child_id) {
        this.getReadData();
        Cursor res = db.rawQuery("select Schooladdress, Pickup_point" + " from '" + CHILD_INFO_TABLE + "'"
                + " where" +
                "  child_id " + "= ?", new String[]{String.valueOf(child_id)});
        Log.d("Mylocationedit = ", "select Schooladdress, Pickup_point" + " from '" + CHILD_INFO_TABLE + "'" + " where" +
                "  child_id " + "='" + child_id + "' )");
        return res;
    }
    /**
     * Inserts rather than replaces, so fetchImageUrl can return several URLs for one user_id.
     */
    public void saveImageUrl(String user_id, String url){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("user_id", user_id);
        values.put("image_url", url);
        db.insert(ImageTable, null, values);
        db.close(); // Closing database connection
    }
    public Cursor fetchImageUrl(String user_id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select * from '" + ImageTable + "'" + " where" +
                "  user_id " + "= ?", new String[]{String.valueOf(user_id)});
        return res;
    }

    /**
     * Runs only if the helper is ever garbage collected, which the static mInstance reference
     * normally prevents. If db was never assigned, the resulting NullPointerException is caught
     * and logged, like any other close failure.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        try {
            db.close();
            Log.d("CLoseDatabase"," closed");
        } catch (Exception e) {
            Log.d("CLoseDatabase"," exception");
        }

    }

    /**
     * "Schoolname" matches the SchoolName column because SQLite compares column names without
     * regard to case.
     */
    public void update_School_name(String child_id, String school_name) {
        this.getetWriteData();
        ContentValues values = new ContentValues();
        values.put("Schoolname", school_name);
        db.update(CHILD_INFO_TABLE, values, " child_id = ?", new String[]{child_id});
    }
}
