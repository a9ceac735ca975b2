/*
 * Accepts log calls and discards them; both log and the constructor do nothing.
 */
package app.logging;

public class Logger {
    public Logger() {
    }

    public static void log(String TAG, String title) {
    }
}
