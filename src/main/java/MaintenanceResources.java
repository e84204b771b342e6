import java.util.Locale;
import java.util.ResourceBundle;

/**
 * This class handles the loading of the default locale resource bundle.
 */
public class MaintenanceResources {
    /**
     * A label only; lookups use the bundle below.
     */
    public static final String NAME = "Resources for OnDemand Maintenance";
    /**
     * Loaded once at class load for the default locale; a missing bundle makes the class unusable.
     */
    private static ResourceBundle res = ResourceBundle.getBundle("CommerceMaintMsg",
                                                                  Locale.getDefault());


/** return locale specific embedded resources 
 * @param key the key for the desired object
 * @return the value corresponding to the key
 * @see java.util.ResourceBundle#getObject
 */
    public static Object getObject(String key) {
        // ResourceBundle throws MissingResourceException for an unknown key.
        return res.getObject(key);
    }


/** return locale specific embedded string resources 
 * @param key the key for the desired string
 * @return a String corresponding to the key
 * @see java.util.ResourceBundle#getString
 */
    public static String getString(String key) {
        // ResourceBundle throws MissingResourceException for an unknown key, and every caller here
        // expects keys to exist.
        return res.getString(key);
    }
}
