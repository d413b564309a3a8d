/*
 * Holds a username and password pair; the constructor sets both once, and the two getters only
 * read them back.
 */
package in.milanor.GetterSetter;

public class SessionDetails_GetSet {

    String username, password;

    public SessionDetails_GetSet(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
