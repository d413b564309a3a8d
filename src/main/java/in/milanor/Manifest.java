/*
 * Holds two permission name strings as constants under a nested permission class.
 */
package in.milanor;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "in.milanor.permission.C2D_MESSAGE";

        public static final String RECEIVE = "com.google.android.c2m.permission.RECEIVE";
    }
}
