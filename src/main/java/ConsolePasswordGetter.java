/**
 * Loads the native pswdgetr library once to read a console password.
 */
public class ConsolePasswordGetter
{ 
    static {
        System.loadLibrary("pswdgetr");
    }
    public static native String readPassword();
}
