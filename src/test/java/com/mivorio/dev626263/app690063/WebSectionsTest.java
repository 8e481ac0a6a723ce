/*
 * Checks the shared web-section behaviour of Custompage921661, Custompage921667 and Facebook63004
 * by building each screen, flushing the main looper, then driving its WebView client, download
 * listener, menu and back key through Robolectric shadows. start() optionally passes a navigation
 * page extra. loaded() reads the last URL the WebView was told to load. follow() asks the screen's
 * WebViewClient whether it takes over a link, where true means the screen handled the link itself.
 * Expected strings come from resources named after each screen's simple name.
 */
package com.mivorio.dev626263.app690063;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebSectionsTest {
    /**
     * Extra that names a page inside a screen's own asset folder; internal links send it as well.
     */
    private static final String PAGE = "com.mivorio.dev626263.app690063.NAVIGATION_PAGE";
    private static final Class<?>[] SCREENS = {Custompage921661.class, Custompage921667.class, Facebook63004.class};
    private final Application app = RuntimeEnvironment.getApplication();

    private Activity start(Class<?> screen, String page) {
        Intent intent = new Intent(app, screen).putExtra(PAGE, page);
        Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * All three screens use the same webView1 id, which lets one helper serve every screen.
     */
    private static WebView web(Activity activity) {
        return (WebView) activity.findViewById(R.id.webView1);
    }

    private static String loaded(Activity activity) {
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    private static boolean follow(Activity activity, String url) {
        return shadowOf(web(activity)).getWebViewClient().shouldOverrideUrlLoading(web(activity), url);
    }

    private String string(Class<?> screen, String name) {
        // The resource name is the screen's simple name plus a suffix; for example,
        // Custompage921661 with "_webview_content" looks up Custompage921661_webview_content.
        // getIdentifier returns 0 when it is missing, which makes getString throw.
        return app.getString(app.getResources().getIdentifier(screen.getSimpleName() + name, "string", app.getPackageName()));
    }

    @Test
    public void eachSectionLoadsItsPageWithItsTitle() throws Exception {
        for (Class<?> screen : SCREENS) {
            Activity activity = start(screen, null);
            assertEquals(string(screen, "_webview_content"), loaded(activity));
            assertEquals(string(screen, "_activity_title"), ((AppCompatActivity) activity).getSupportActionBar().getTitle());
            if (screen != Facebook63004.class) {
                // Opening the asset throws if the start page is not bundled, so this proves the
                // loaded URL points at a real file; Facebook63004 is left out of this check.
                app.getAssets().open(loaded(activity).replace("file:///android_asset/", "")).close();
            }
        }
    }

    @Test
    public void navigationPageOpensABundledPageButNotOneOutsideItsFolder() {
        assertEquals("file:///android_asset/Custompage921661/page2.html", loaded(start(Custompage921661.class, "/page2.html")));
        assertEquals("file:///android_asset/Custompage921667/page2.html", loaded(start(Custompage921667.class, "/page2.html")));
        // A path that climbs out with ".." is not followed: the screen falls back to its own
        // index.html instead of the other screen's page.
        assertEquals("file:///android_asset/Custompage921667/index.html", loaded(start(Custompage921667.class, "/../Custompage921661/page2.html")));
    }

    @Test
    public void webLinksStayInTheWebView() {
        for (Class<?> screen : SCREENS) {
            Activity activity = start(screen, null);
            // False means the WebView loads the link itself, so no activity may be started for web
            // or asset links.
            assertFalse(follow(activity, "http://127.0.0.1:8080/news"));
            assertFalse(follow(activity, "file:///android_asset/Custompage921661/page2.html"));
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    /** Link, the action it is sent with (sms: differs per screen), the address sent, the message when no app takes it. */
    private static final String[][] LINKS = {
        {"tel://5550100", Intent.ACTION_DIAL, "tel:5550100", "No phone dialer is available."},
        {"mailto:radio@example.com", Intent.ACTION_VIEW, "mailto:radio@example.com", "No email app is set up."},
        {"geo:16.8,96.1", Intent.ACTION_VIEW, "geo:16.8,96.1", "No app found to open this map location."},
        {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x", "No app found to open this store link."},
        {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc", "No app found to open this link."},
        {"sms:5550100", null, "sms:5550100", "No app found to open this link."}};

    @Test
    public void otherSchemesGoToTheAppThatHandlesThem() {
        for (Class<?> screen : SCREENS) {
            Activity activity = start(screen, null);
            for (String[] link : LINKS) {
                assertTrue(follow(activity, link[0]));
                Intent sent = shadowOf(app).getNextStartedActivity();
                // Only sms: differs by screen: Facebook63004 sends it with ACTION_SENDTO, while
                // the custom pages use ACTION_VIEW.
                String action = link[1] != null ? link[1] : screen == Facebook63004.class ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW;
                assertEquals(link[0], action, sent.getAction());
                assertEquals(link[2], sent.getDataString());
            }
        }
    }

    @Test
    public void withNoAppForALinkItsMessageShows() {
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for any intent
        // that nothing resolves, so each link reaches the screen's no-app message.
        shadowOf(app).checkActivities(true);
        for (Class<?> screen : SCREENS) {
            Activity activity = start(screen, null);
            for (String[] link : LINKS) {
                // Cleared for each link so a toast left by the previous link cannot be read as
                // this one's.
                ShadowToast.reset();
                assertTrue(follow(activity, link[0]));
                assertEquals(link[0], link[3], ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void internalLinkOpensThatScreenWithItsPage() {
        for (Class<?> screen : SCREENS) {
            Activity activity = start(screen, null);
            // The host of the internal scheme is a screen's simple name and the path becomes its
            // PAGE extra; an unknown name starts nothing and shows a failure toast naming the
            // link.
            assertTrue(follow(activity, "mivorio://Custompage921667/page2.html"));
            Intent sent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Custompage921667.class.getName(), sent.getComponent().getClassName());
            assertEquals("/page2.html", sent.getStringExtra(PAGE));
            assertTrue(follow(activity, "mivorio://NoSuchScreen/x.html"));
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertEquals("Failed to open mivorio://NoSuchScreen/x.html", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void refreshReloadsThePageWithItsSpinner() {
        for (Class<?> screen : SCREENS) {
            Activity activity = start(screen, null);
            WebViewClient client = shadowOf(web(activity)).getWebViewClient();
            MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
            // The refresh item shows a spinner action view while a page loads and drops it once
            // loading finishes; tapping it reloads the URL last started.
            client.onPageStarted(web(activity), "http://127.0.0.1:8080/news", null);
            assertNotNull(refresh.getActionView());
            client.onPageFinished(web(activity), "http://127.0.0.1:8080/news");
            assertNull(refresh.getActionView());
            assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
            assertEquals("http://127.0.0.1:8080/news", loaded(activity));
        }
    }

    @Test
    public void aMainFrameLoadErrorBlanksThePageAndOffersRetry() {
        for (Class<?> screen : SCREENS) {
            Activity activity = start(screen, null);
            WebViewClient client = shadowOf(web(activity)).getWebViewClient();
            client.onPageStarted(web(activity), "http://127.0.0.1:8080/news", null);
            // An error for a subresource, here an image, changes nothing. Only an error whose URL
            // is the page being loaded blanks the WebView and opens the retry dialog, whose
            // positive button loads that page again.
            client.onReceivedError(web(activity), -2, "no net", "http://127.0.0.1:8080/logo.png");
            assertEquals(string(screen, "_webview_content"), loaded(activity));
            client.onReceivedError(web(activity), -2, "no net", "http://127.0.0.1:8080/news");
            assertEquals("about:blank", loaded(activity));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("http://127.0.0.1:8080/news", loaded(activity));
        }
    }

    @Test
    public void backWalksTheWebViewHistory() {
        for (Class<?> screen : SCREENS) {
            Activity activity = start(screen, null);
            shadowOf(web(activity)).pushEntryToHistory("file:///android_asset/Custompage921661/index.html");
            shadowOf(web(activity)).pushEntryToHistory("file:///android_asset/Custompage921661/page2.html");
            // With history behind it, back goes one step back in the WebView and is consumed
            // instead of finishing the activity.
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertEquals(1, shadowOf(web(activity)).getGoBackInvocations());
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void aDownloadGoesToAViewerOfItsTypeElseToTheBrowser() {
        String url = "http://127.0.0.1:8080/schedule.pdf";
        for (Class<?> screen : SCREENS) {
            Activity activity = start(screen, null);
            // checkActivities(false) lets every intent count as handled, so the download goes to a
            // viewer intent carrying the MIME type.
            shadowOf(app).checkActivities(false);
            shadowOf(web(activity)).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 100);
            Intent sent = shadowOf(app).getNextStartedActivity();
            assertEquals("application/pdf", sent.getType());
            assertEquals(url, sent.getDataString());

            // With resolution checked and only a browser registered for http views, no app takes
            // the typed intent, so the screen falls back to a plain view of the URL without a
            // type.
            shadowOf(app).checkActivities(true);
            ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
            IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
            web.addCategory(Intent.CATEGORY_DEFAULT);
            web.addDataScheme("http");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
            shadowOf(web(activity)).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 100);
            sent = shadowOf(app).getNextStartedActivity();
            assertNull(sent.getType());
            assertEquals(url, sent.getDataString());
        }
    }
}
