package in.milanor.CutomClasses;

/**
 * One shared holder for school and pickup address and coordinates plus a name. Values persist
 * across screens until releaseInstance.
 */
public class Singleton_LatLong {
	
	// Instance Variable Attributes
	String school_address, school_latitude, school_longitude;
	/**
	 * Latitudes and longitudes are kept as strings, unparsed.
	 */
	String pick_address, pick_latitude, pick_longitude;
    String name;
	
	// This simply allows the one instance of this class. 
	// "static" means this instance is being shared.
	private static Singleton_LatLong instance;
	
	
	// private Constructor won't allow other classes to create an instance.
	private Singleton_LatLong(){

	}
	
	/**
	 * Returns a single instance of this class, creating it if it does not exist yet.
	 * 
	 * @return instance
	 */
	public static Singleton_LatLong getInstance() {
		// Created lazily on first use; every caller gets the same object afterwards.
		if(instance == null)
		{
			instance = new Singleton_LatLong();
		}
			return instance;
	}
	
	/**
	 * Setting the static instance to null
	 */
	public static void releaseInstance()
	{
		// The next getInstance returns a fresh object with every field null. References already
		// held elsewhere still see the old values.
		instance = null;
	}

    public String getSchool_address() {
        return school_address;
    }

    public void setSchool_address(String school_address) {
        this.school_address = school_address;
    }

    public String getSchool_latitude() {
        return school_latitude;
    }

    public void setSchool_latitude(String school_latitude) {
        this.school_latitude = school_latitude;
    }

    public String getSchool_longitude() {
        return school_longitude;
    }

    public void setSchool_longitude(String school_longitude) {
        this.school_longitude = school_longitude;
    }

    public String getPick_address() {
        return pick_address;
    }

    public void setPick_address(String pick_address) {
        this.pick_address = pick_address;
    }

    public String getPick_latitude() {
        return pick_latitude;
    }

    public void setPick_latitude(String pick_latitude) {
        this.pick_latitude = pick_latitude;
    }

    public String getPick_longitude() {
        return pick_longitude;
    }

    public void setPick_longitude(String pick_longitude) {
        this.pick_longitude = pick_longitude;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
