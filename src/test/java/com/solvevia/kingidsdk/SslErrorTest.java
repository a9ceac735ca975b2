/*
 * Checks how the two WebView screens react to TLS certificate errors. A certificate the platform
 * trust manager accepts makes the sign-in screen proceed. A host mismatch or an untrusted
 * certificate makes it show a dialog and wait, and cancelling the dialog cancels the handler. The
 * quick-login screen instead cancels at once, reports a 400 failure to the login callback and
 * finishes. The recording handler shows which of proceed and cancel the screen called, so an empty
 * outcome means the screen is still waiting.
 */
package com.solvevia.kingidsdk;

import static com.solvevia.kingidsdk.TestSupport.clientOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import kingid.sdk.internal.TrustManagerUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SslErrorTest {
    /** A self-signed certificate that no platform trust manager trusts. */
    static final String UNTRUSTED_PEM = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBUTCB+KADAgECAgkA2vpjQjMSXjwwCgYIKoZIzj0EAwIwHDEaMBgGA1UEAxMR\n"
            + "dW50cnVzdGVkLmV4YW1wbGUwIBcNMjYxMjE1MTgxMTUxWhgPMjEyNjExMjExODEx\n"
            + "NTFaMBwxGjAYBgNVBAMTEXVudHJ1c3RlZC5leGFtcGxlMFkwEwYHKoZIzj0CAQYI\n"
            + "KoZIzj0DAQcDQgAEUTIwL4TiUSMGpy3Y5Ng7bQv5n/SdNRU7g7jNWcBCkD925ZDC\n"
            + "TWsxLDnXdHtnKimCeExeaVTEoMCwUkNzWi4OnaMhMB8wHQYDVR0OBBYEFBLAKasP\n"
            + "u2sx9OKbfT4NYu/eXtdMMAoGCCqGSM49BAMCA0gAMEUCIBjTx6uBkTws0FNjfSo3\n"
            + "Szrwq5ZwiBlt+rt0SFjSV9yHAiEAkuET5s+TpXWTtS/tkve9ieUx8goJF1pavdZU\n"
            + "em3TwI4=\n"
            + "-----END CERTIFICATE-----\n";

    /**
     * Created before each test to reset the controller and register the recording login callback
     * that the quick-login check reads.
     */
    TestSupport t;

    /**
     * Records decisions instead of acting on a connection. outcome concatenates every call, so two
     * calls would show as, for example, proceedcancel.
     */
    static class Handler extends SslErrorHandler {
        String outcome = "";

        @Override
        public void proceed() {
            outcome += "proceed";
        }

        @Override
        public void cancel() {
            outcome += "cancel";
        }
    }

    @Before
    public void setUp() {
        t = new TestSupport();
    }

    /**
     * Parses the PEM text as ASCII into an X509Certificate. It is handed to SslError so that the
     * screen's own trust check fails.
     */
    static X509Certificate untrusted() throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(UNTRUSTED_PEM.getBytes(StandardCharsets.US_ASCII)));
    }

    /** A root of the platform's trust store that it accepts as a server chain. */
    static X509Certificate trusted() throws Exception {
        // Takes the first trust manager from TrustManagerUtils and casts it to X509TrustManager.
        X509TrustManager manager = (X509TrustManager) TrustManagerUtils.getTrustManagers()[0];
        // Tries each accepted issuer as a one-certificate chain and keeps the first that passes
        // checkServerTrusted. Those rejected for the auth type or usage throw and are skipped.
        for (X509Certificate certificate : manager.getAcceptedIssuers()) {
            try {
                manager.checkServerTrusted(new X509Certificate[]{certificate}, "ECDH_RSA");
                return certificate;
            } catch (Exception ignored) {
            }
        }
        // Fails the test instead of returning null when no root passes this way.
        throw new AssertionError("no trusted root");
    }

    @Test
    public void signInScreenProceedsOnTrustedAndAsksOnOtherCertificates() throws Exception {
        KingIdAuthenActivity screen = t.openLogin();
        Handler trustedHandler = new Handler();
        clientOf(screen.webView).onReceivedSslError(screen.webView, trustedHandler,
                new SslError(SslError.SSL_UNTRUSTED, trusted(), "https://id.login-service.example"));
        // SSL_UNTRUSTED with a certificate the trust manager accepts still proceeds, so the screen
        // decides by its own check and not by the error's primary code.
        assertEquals("proceed", trustedHandler.outcome);

        // a trusted certificate issued for another host
        Handler otherHost = new Handler();
        clientOf(screen.webView).onReceivedSslError(screen.webView, otherHost,
                new SslError(SslError.SSL_IDMISMATCH, trusted(), "https://id.login-service.example"));
        // A trusted chain does not override SSL_IDMISMATCH: the handler is left untouched while
        // the dialog reports an invalid server.
        assertEquals("", otherHost.outcome);
        assertEquals("Máy chủ không hợp lệ.", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        Handler handler = new Handler();
        clientOf(screen.webView).onReceivedSslError(screen.webView, handler,
                new SslError(SslError.SSL_UNTRUSTED, untrusted(), "https://id.login-service.example"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Giấy chứng nhận không đáng tin cậy.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The handler waits on the dialog, and only cancelling the dialog finally calls cancel.
        assertEquals("", handler.outcome);
        dialog.cancel();
        // await runs the main looper, which lets the dialog's cancel handling reach the handler.
        TestSupport.await(() -> handler.outcome.equals("cancel"));
    }

    @Test
    public void quickLoginScreenFailsOnAnUntrustedCertificate() throws Exception {
        // The quick-login screen reads its page address from the URI extra.
        Intent intent = new Intent(t.app, KingIdQuickLoginActivity.class).putExtra("URI", "https://id.login-service.example/q");
        KingIdQuickLoginActivity screen = Robolectric.buildActivity(KingIdQuickLoginActivity.class, intent).setup().get();
        Handler handler = new Handler();
        clientOf(screen.webView).onReceivedSslError(screen.webView, handler,
                new SslError(SslError.SSL_EXPIRED, untrusted(), "https://id.login-service.example"));
        // No dialog here: the screen cancels, turns the expiry into a 400 error carrying its
        // message, and finishes.
        assertEquals("cancel", handler.outcome);
        assertEquals(400, t.login.error.getCode());
        assertEquals("Giấy chứng nhận đã hết hạn.", t.login.error.getMessage());
        assertTrue(screen.isFinishing());
    }
}
