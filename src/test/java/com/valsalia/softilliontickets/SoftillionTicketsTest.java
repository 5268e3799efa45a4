package com.valsalia.softilliontickets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toolbar;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import securitymanager.SecurityManagerStandIn;

@RunWith(RobolectricTestRunner.class)
public class SoftillionTicketsTest {
    private static final String PORTAL = "https://portal.payments.example/ticketlive";
    private static final String USER = "checker@example.com";
    /**
     * The server is static so that one instance serves every test. Its sessions map survives from
     * test to test, so a token issued in one test is still present in the next.
     */
    private static final SecurityManagerStandIn standIn = new SecurityManagerStandIn(Collections.singletonMap(USER, "secret"));

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn.start();
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.stop();
    }

    /**
     * Fills both fields on a newly set-up MainActivity and presses Login. By the time this
     * returns, the reply from the worker thread has been handled on the main looper.
     */
    private static MainActivity signIn(String password) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.EmailAddress)).setText(USER);
        ((EditText) main.findViewById(R.id.Password)).setText(password);
        click(main, R.id.LoginBtn);
        return main;
    }

    private static void click(Activity activity, int button) throws Exception {
        activity.findViewById(button).performClick();
        // The press itself must start nothing, because navigation only happens later in the block
        // posted from the worker thread.
        assertNull(shadowOf(activity).peekNextStartedActivity());
        // Polls up to 500 times at 10 ms, about five seconds, while the main looper has nothing
        // queued. When the worker's runOnUiThread posts, isIdle turns false and the loop stops. If
        // nothing arrives in time, idle() runs nothing and the test's own assertions fail.
        for (int i = 0; i < 500 && shadowOf(getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        shadowOf(getMainLooper()).idle();
    }

    private static HomeScreenActivity home() {
        Intent intent = new Intent().putExtra("SecurityToken", "token-1").putExtra("URL", PORTAL).putExtra("Username", USER);
        return Robolectric.buildActivity(HomeScreenActivity.class, intent).setup().get();
    }

    private static ShadowWebView webView(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.activity_main_webview));
    }

    @Test
    public void signInOpensTheHomeScreenWithTheIssuedToken() throws Exception {
        MainActivity main = signIn("secret");
        Intent home = shadowOf(main).getNextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(standIn.sessions.get(USER), home.getStringExtra("SecurityToken"));
        assertEquals(PORTAL, home.getStringExtra("URL"));
        assertEquals(USER, home.getStringExtra("Username"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void refusedSignInStaysAndSaysSo() throws Exception {
        MainActivity main = signIn("wrong");
        assertNull(shadowOf(main).getNextStartedActivity());
        // This relies on the sign_in_failed string resource reading exactly "Sign-in failed".
        assertEquals("Sign-in failed", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }

    @Test
    public void homeScreenOpensThePortalWithTheToken() {
        ShadowWebView webView = webView(home());
        assertEquals(PORTAL, webView.getLastLoadedUrl());
        assertEquals("token-1", webView.getLastAdditionalHttpHeaders().get("X-AUTHTOKEN"));
    }

    @Test
    public void scanOpensTheCaptureScreenThenTheTicket() {
        HomeScreenActivity home = home();
        home.ScanBtn.performClick();
        Intent scan = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(ToolbarCaptureActivity.class.getName(), scan.getComponent().getClassName());
        Activity capture = Robolectric.buildActivity(ToolbarCaptureActivity.class, scan).setup().get();
        assertTrue(capture.findViewById(R.id.toolbar) instanceof Toolbar);
        assertTrue(capture.findViewById(R.id.zxing_barcode_scanner) instanceof DecoratedBarcodeView);

        // A cancelled scan must leave the WebView on the portal page. A successful scan loads
        // PORTAL plus /Home/ScanTicket?TicketId= plus the scanned text, here T-1001, and sends the
        // same token header.
        shadowOf(home).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals(PORTAL, webView(home).getLastLoadedUrl());
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "T-1001"));
        assertEquals(PORTAL + "/Home/ScanTicket?TicketId=T-1001", webView(home).getLastLoadedUrl());
        assertEquals("token-1", webView(home).getLastAdditionalHttpHeaders().get("X-AUTHTOKEN"));
    }

    @Test
    public void logoutEndsTheSessionAndReturnsToSignIn() throws Exception {
        standIn.sessions.put(USER, "token-1");
        HomeScreenActivity home = home();
        ShadowWebView webView = webView(home);
        click(home, R.id.LogoutBtn);
        assertFalse(standIn.sessions.containsKey(USER));
        assertTrue(webView.wasDestroyCalled());
        assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertEquals("R02", home.LogOut(USER));
        // With the server stopped the call cannot connect, and LogOut is expected to return R01.
        // The finally block restarts the server so later tests still have it.
        standIn.stop();
        try {
            assertEquals("R01", home.LogOut(USER));
        } finally {
            standIn.start();
        }
    }

    @Test
    public void homeToScanStartsSignInWithItsExtras() {
        HomeScreenActivity home = home();
        // The URL argument is null, yet the started intent must still carry PORTAL, the URL this
        // home screen was built with.
        home.HomeToScan(null, "token-2", "other@example.com");
        Intent main = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("token-2", main.getStringExtra("SecurityToken"));
        assertEquals(PORTAL, main.getStringExtra("URL"));
        assertEquals("other@example.com", main.getStringExtra("Username"));
        assertTrue(home.isFinishing());
    }
}
