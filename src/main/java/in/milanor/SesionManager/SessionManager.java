/*
 * Keeps the login session in one private SharedPreferences file. It stores the phone and password
 * with a remember-me flag, the logged-in user id and selection, and a pending change-password
 * flag. Each write method stages its values on the one shared editor and commits synchronously, so
 * a later read through pref already sees them. logoutUser clears the id and selection and keeps
 * the phone; it drops the password only when remember-me is off. Getters return false or "" for
 * keys never written.
 */
package in.milanor.SesionManager;

import android.content.Context;
import android.content.SharedPreferences;

import in.milanor.GetterSetter.SessionDetails_GetSet;

public class SessionManager {

    private static final String PREF_NAME = "detail_shared_prep";
    private static final String KEY_LOGGED_IN = "login_shared_pref";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_SELECTION = "selection";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_REMEMBER_ME = "remember_me";
    private static final String KEY_CHANGE_PASSWORD = "change_password";

    SharedPreferences pref;
    /**
     * One editor, made in the constructor, is reused by every write method; a method's puts and
     * removes take effect together at its commit.
     */
    SharedPreferences.Editor editor;

    public SessionManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();
    }

    public Boolean getUserLogginIn() {
        return pref.getBoolean(KEY_LOGGED_IN, false);
    }

    public boolean getLoginDetails() {
        return pref.getBoolean(KEY_REMEMBER_ME, false);
    }

    public SessionDetails_GetSet getUserDetails() {
        return new SessionDetails_GetSet(pref.getString(KEY_PHONE, ""), pref.getString(KEY_PASSWORD, ""));
    }

    public void saveLoginDetails_Rem_meChecked(String phone, String password) {
        editor.putString(KEY_PHONE, phone);
        editor.putString(KEY_PASSWORD, password);
        editor.putBoolean(KEY_REMEMBER_ME, true);
        editor.commit();
    }

    public void saveLoginDetails_WO_Rem_me(String phone, String password) {
        editor.putString(KEY_PHONE, phone);
        editor.putString(KEY_PASSWORD, password);
        editor.putBoolean(KEY_REMEMBER_ME, false);
        editor.commit();
    }

    public void setUser_Id(String user_id, String selection) {
        editor.putString(KEY_USER_ID, user_id);
        editor.putString(KEY_SELECTION, selection);
        editor.putBoolean(KEY_LOGGED_IN, true);
        editor.commit();
    }

    public String getUser_id() {
        return pref.getString(KEY_USER_ID, "");
    }

    public String getUserSelection() {
        return pref.getString(KEY_SELECTION, "");
    }

    public void logoutUser() {
        editor.putBoolean(KEY_LOGGED_IN, false);
        editor.remove(KEY_USER_ID);
        editor.remove(KEY_SELECTION);
        // This reads the committed remember-me flag, not anything staged above. For example, after
        // saveLoginDetails_WO_Rem_me the flag is false, so the password is removed along with the
        // id.
        if (!getLoginDetails()) {
            editor.remove(KEY_PASSWORD);
        }
        editor.commit();
    }

    public void changePassword() {
        editor.putBoolean(KEY_CHANGE_PASSWORD, true);
        editor.commit();
    }

    public boolean fetch_ChangePassword() {
        return pref.getBoolean(KEY_CHANGE_PASSWORD, false);
    }

    public void close_REquestPassword() {
        editor.putBoolean(KEY_CHANGE_PASSWORD, false);
        editor.commit();
    }

    public void clost_ChnagePassword(String phone, String newPass) {
        editor.putBoolean(KEY_CHANGE_PASSWORD, false);
        // The change-password flag is always cleared. The stored password is replaced only when
        // the phone equals the saved one and remember-me is on; otherwise the old password stays.
        if (phone.equals(pref.getString(KEY_PHONE, "")) && getLoginDetails()) {
            editor.putString(KEY_PASSWORD, newPass);
        }
        editor.commit();
    }
}
