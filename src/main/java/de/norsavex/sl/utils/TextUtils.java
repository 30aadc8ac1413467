/*
 * Null-safe string checks, regex matching and case helpers. replaceKeepCase gives a replacement
 * word the casing of the word it replaces, unless the replacement already carries capitals after
 * its first letter.
 */
package de.norsavex.sl.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtils {

    public static boolean isEmpty(String string) {
        return string == null || string.isEmpty();
    }

    /**
     * Compiles the pattern on every call and requires the whole string to match, not just a
     * substring.
     */
    public static boolean matches(String test, String regex) {
        Pattern p = Pattern.compile(regex);
        Matcher matcher = p.matcher(test);
        return matcher.matches();
    }

    /**
     * Examples: left Hello and right world give World. Left hello and right WORLD give WORLD
     * unchanged, because capitals after index 0 count.
     */
    public static String replaceKeepCase(String left, String right) {
        if (!containsUpperCase(right)) {
            if (startsWithUpperCase(left)) {
                right = getBeginsWithUpperCase(right);
            } else {
                right = right.toLowerCase();
            }
        }

        return right;
    }

    public static String getBeginsWithUpperCase(String string){
        return isEmpty(string) ? string : string.substring(0, 1).toUpperCase() + string.substring(1).toLowerCase();
    }

    public static boolean startsWithUpperCase(String string){
        return !isEmpty(string) && string.substring(0, 1).toUpperCase().equals(string.substring(0, 1));
    }

    /**
     * Skips index 0 and counts any character equal to its uppercase form, so digits and spaces
     * count too: a1 gives true.
     */
    public static boolean containsUpperCase(String string){
        if (!isEmpty(string)) {
            for (int i = 1; i < string.length(); i++) {
                if (string.substring(i, i + 1).toUpperCase().equals(string.substring(i, i + 1))) {
                    return true;
                }
            }

            return false;
        }

        return false;
    }
}
