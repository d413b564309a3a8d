package in.milanor.CutomClasses;

public class CapitalizeName {

    /**
     * Upper-cases the first letter of every space-separated word and leaves the other letters as
     * they are, e.g. "ravi kumar" gives "Ravi Kumar". Spacing is kept.
     */
    public static String capitalize(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        boolean wordStart = true;
        for (char c : name.toCharArray()) {
            sb.append(wordStart ? Character.toUpperCase(c) : c);
            wordStart = Character.isWhitespace(c);
        }
        return sb.toString();
    }
}
