/*
 * Process-wide mutable settings held as public static Strings that start empty or at fixed
 * defaults and can be replaced from anywhere. toDebugString joins them into one comma-separated
 * line.
 */
package app.model;

public class GlobalConfig {
    public static String content = "";
    public static String href = "";
    public static String force = "";
    public static String moneyCode = "USD";
    public static String csCtrl = "0";
    public static String assessCtrl = "0";
    public static String withMessenger = "0";
    public static String theme = "";
    public static String drLimit = "";

    /**
     * drLimit is left out of this output.
     */
    public static String toDebugString() {
        // Labels differ from the field names, for example mContent for content.
        return "mContent:" + content + ",mHref:" + href + ",mForce:" + force + ",moneyCode:" + moneyCode
                + ",cs_ctrl:" + csCtrl + ",assess_ctrl:" + assessCtrl + ",theme:" + theme + ",with_messenger:" + withMessenger;
    }
}
