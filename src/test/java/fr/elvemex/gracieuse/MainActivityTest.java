/*
 * Robolectric tests that launch MainActivity through the app's own launcher intent and check the
 * Capacitor bridge it builds: the loaded site, the "GracieuseNative" plugin, window bars, inset
 * padding, the script run after a page load, and plugin replies. Each test gets a freshly set-up
 * activity from launch(). Plugin calls go through callFromPage, which posts a bridge message,
 * drains every looper and parses the last evaluated script as the reply. The two shadows in
 * @Config apply to every test.
 */
package fr.elvemex.gracieuse;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsCompat.Type;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.LoadedWebView.class, MainActivityTest.NoServiceWorkers.class})
public class MainActivityTest {

    // Expected on both the decor view and the WebView's parent; the alpha byte is FF, so
    // ColorDrawable.getColor must return exactly this value.
    private static final int BAR_COLOR = 0xFF14112B;

    // The host's gaps: its WebView reports no progress, and it has no service worker provider.
    @Implements(WebView.class)
    public static class LoadedWebView extends ShadowWebView {
        @Implementation
        protected int getProgress() {
            // Always reports a finished load, whatever has been requested.
            return 100;
        }
    }

    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // getServiceWorkerWebSettings returns null and setServiceWorkerClient does nothing, so
            // any client the bridge registers is dropped.
            return new ServiceWorkerController() {
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    private MainActivity activity;
    private WebView webView;

    @Before
    public void launch() {
        // A current WebView package is set before the activity is built, so code that queries it
        // during setup gets a PackageInfo instead of null.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);

        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("fr.elvemex.gracieuse");
        // Confirms the manifest's launcher entry resolves to MainActivity; a null launch intent
        // would fail here with a NullPointerException rather than an assertion.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() drives create, start, resume and visible, so the bridge and its WebView exist
        // before getBridge is called.
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        webView = activity.getBridge().getWebView();
    }

    @Test
    public void startsTheBridgeOnTheSiteWithThePluginRegistered() {
        assertNotNull(activity.getBridge().getPlugin("GracieuseNative"));
        assertEquals("https://app.example", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void drawsEdgeToEdgeUnderDarkBars() {
        View decor = activity.getWindow().getDecorView();
        assertFalse(activity.getWindow().decorFitsSystemWindows());
        assertEquals(BAR_COLOR, ((ColorDrawable) decor.getBackground()).getColor());
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(activity.getWindow(), decor);
        assertFalse(bars.isAppearanceLightStatusBars() || bars.isAppearanceLightNavigationBars());
    }

    @Test
    public void padsTheWebViewParentOnEveryInsetsDispatch() {
        View parent = (View) webView.getParent();
        assertEquals(BAR_COLOR, ((ColorDrawable) parent.getBackground()).getColor());
        WindowInsetsCompat.Builder insets = new WindowInsetsCompat.Builder()
            .setInsets(Type.systemBars(), Insets.of(0, 40, 0, 20))
            .setInsets(Type.displayCutout(), Insets.of(30, 0, 0, 0));

        // The same builder is dispatched twice, keyboard open and then closed, to show padding is
        // recomputed on each dispatch. Bottom is the larger of the bar bottom and the keyboard:
        // max(20, 300) = 300, then max(20, 0) = 20; left 30 comes from the cutout, top 40 from the
        // bars.
        for (int keyboard : new int[] {300, 0}) {
            WindowInsetsCompat dispatched = insets.setInsets(Type.ime(), Insets.of(0, 0, 0, keyboard)).build();
            assertTrue(ViewCompat.dispatchApplyWindowInsets(parent, dispatched).isConsumed());
            int[] padding = {parent.getPaddingLeft(), parent.getPaddingTop(), parent.getPaddingRight(), parent.getPaddingBottom()};
            assertArrayEquals(new int[] {30, 40, 0, Math.max(20, keyboard)}, padding);
        }
    }

    @Test
    public void evaluatesTheBridgeLoaderAfterAPageLoad() {
        // Calls the installed client directly, as a finished load of the site's root would.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://app.example/");
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("/native-bridge.js?h="));
    }

    @Test
    public void pushStatusIsUnavailableWithoutFirebaseConfiguration() throws Exception {
        assertFalse(callFromPage("pushStatus", null).getJSObject("data").getBool("available"));
    }

    @Test
    public void openInBrowserStartsABrowsableViewOfTheSiteOnly() throws Exception {
        assertTrue(callFromPage("openInBrowser", "https://app.example/aide").getBool("success"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://app.example/aide", started.getDataString());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        // Masking isolates the new-task flag, so other flags on the intent do not matter.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // Rejected cases: no URL (sent as empty options), plain http, another host, and a
        // subdomain. The URL is the assertion message, so a failure names its case.
        for (String url : new String[] {null, "http://app.example/", "https://autre.example/", "https://www.app.example/"}) {
            assertEquals(url, "URL refusée", errorOf(callFromPage("openInBrowser", url)));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With checking on, starting an activity that nothing resolves throws, which the plugin
        // must turn into this error reply.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals("Aucun navigateur disponible", errorOf(callFromPage("openInBrowser", "https://app.example/")));
    }

    /** Posts what the page's Capacitor runtime posts and returns the answer sent back to the page. */
    private JSObject callFromPage(String method, String url) throws Exception {
        // The nanoTime suffix keeps ids distinct between calls in one test, so the id check below
        // ties the reply to this call.
        String callbackId = method + System.nanoTime();
        JSObject message = new JSObject().put("type", "message").put("callbackId", callbackId)
            .put("pluginId", "GracieuseNative").put("methodName", method)
            .put("options", url == null ? new JSObject() : new JSObject().put("url", url));
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        // Work may be posted to background loopers; idling them all and then the main looper lets
        // the reply be evaluated before it is read.
        ShadowLooper.getAllLoopers().forEach(looper -> shadowOf(looper).idle());
        ShadowLooper.idleMainLooper();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // Strips the window.Capacitor.fromNative(...) wrapper; if the script does not match,
        // replaceFirst leaves it whole and JSObject parsing throws.
        JSObject answer = new JSObject(script.replaceFirst("^window\\.Capacitor\\.fromNative\\((.*)\\)$", "$1"));
        assertEquals(callbackId, answer.getString("callbackId"));
        return answer;
    }

    private static String errorOf(JSObject answer) {
        return answer.getJSObject("error").getString("message");
    }
}
