/*
 * Small string helpers: an emptiness check, an email pattern test, and random letters and digits
 * drawn from one shared SecureRandom.
 */
package app.permission;

import java.security.SecureRandom;
import java.util.regex.Pattern;

public class RandomUtil {

    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static final Pattern EMAIL = Pattern.compile(
            "^[A-Za-z0-9._%+-]+@[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?)*\\.[A-Za-z]{2,}$");

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * True for null and for "", false for anything else, including blanks.
     */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * A local part, "@", and a domain with at least one dot and a letters-only last label, e.g.
     * "a.b@mail.com". Null gives false.
     */
    public static boolean isEmail(String text) {
        return text != null && EMAIL.matcher(text).matches();
    }

    /**
     * length letters and digits; a length of 0 or less gives "".
     */
    public static String randomString(int length) {
        // Math.max keeps a negative length away from the StringBuilder constructor, which would
        // throw on it; the loop then runs zero times.
        StringBuilder builder = new StringBuilder(Math.max(length, 0));
        for (int i = 0; i < length; i++) {
            // nextInt(62) picks an index uniformly, so each of the 26 upper-case letters, 26
            // lower-case letters and 10 digits is equally likely.
            builder.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return builder.toString();
    }
}
