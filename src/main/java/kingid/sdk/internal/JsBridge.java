/*
 * Exposes one method to the sign-in page's JavaScript and holds the page's WebView and the screen
 * that owns it. The page calls the method on a WebView background thread, so the method posts its
 * work to the UI thread before touching the activity.
 */
package kingid.sdk.internal;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.solvevia.kingidsdk.KingIdAuthenActivity;

/**
 * Registered on the sign-in page as "KingBridgeHandler".
 */
public class JsBridge {
    public final WebView webView;
    public final KingIdAuthenActivity activity;

    public JsBridge(WebView webView, KingIdAuthenActivity activity) {
        this.webView = webView;
        this.activity = activity;
    }

    /**
     * Called by the page when its exit button is clicked: closes the screen, as a back press does.
     */
    @JavascriptInterface
    public void eventClickExitAccount(String str) {
        // Any argument other than the exact string "click", null included, is ignored.
        if (!"click".equals(str)) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // finish runs before the cancel callback, so the host hears of the cancel when the
                // screen is already closing.
                activity.finish();
                // With no login callback set, the screen closes without telling the host.
                if (activity.loginCallback != null) {
                    activity.loginCallback.onCancel();
                }
            }
        });
    }
}
