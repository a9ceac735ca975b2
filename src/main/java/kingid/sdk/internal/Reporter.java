/*
 * Logs the class name of the given activity together with the word "opened"; constructing the
 * object is all it does.
 */
package kingid.sdk.internal;

import android.app.Activity;

import app.logging.Logger;

/**
 * Reports that a screen of the library opened.
 */
public class Reporter {
    public Reporter(Activity activity) {
        Logger.log(activity.getClass().getName(), "opened");
    }
}
