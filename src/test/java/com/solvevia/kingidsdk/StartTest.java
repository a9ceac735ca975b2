/*
 * Checks KingIdController.initialized on a cleared singleton. An empty client id or a null secret
 * throws NullPointerException carrying the matching string resource. Valid credentials produce the
 * shared instance with them in its config.
 */
package com.solvevia.kingidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void initializedRefusesEmptyCredentialsAndKeepsTheGivenOnes() {
        // Cleared so the failing calls run with no existing instance in place.
        KingIdController.instance = null;
        Application app = RuntimeEnvironment.getApplication();
        NullPointerException noId = assertThrows(NullPointerException.class,
                () -> KingIdController.initialized(app, "", "secret"));
        assertEquals(app.getString(R.string.str_error_clientid_empty), noId.getMessage());
        NullPointerException noSecret = assertThrows(NullPointerException.class,
                () -> KingIdController.initialized(app, "id", null));
        assertEquals(app.getString(R.string.str_error_clientsecret_empty), noSecret.getMessage());

        // Only after both failures does a valid call create the instance that shared() returns.
        KingIdController controller = KingIdController.initialized(app, "id", "secret");
        assertSame(controller, KingIdController.shared());
        assertEquals("id", controller.getConfig().getClientId());
        assertEquals("secret", controller.getConfig().getClientSecret());
        // the native library is loaded
        assertFalse(KingIdAuthentication.logout(false).isEmpty());
    }
}
