/*
 * Robolectric tests that drive MainActivityVideoDownloder the way a user would: they type
 * addresses, press the toolbar, bar and back controls, and pass video addresses to the web view
 * client and the download listener. Each test builds a fresh activity with setup(), which takes it
 * from create to resume and visible before any check runs. The three static helpers are also
 * imported by the fragment tests. enter confirms typed text, await polls a condition while
 * background work posts results, and dialogView reads fields of the download dialog fragment.
 */
package epic.video.downloader.videodownloader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import epic.video.downloader.R;
import epic.video.downloader.videodownloader.utils.VideoCatcherScript;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MainActivityVideoDownloderTest {

    /** Types text into a field and presses Enter, as the user does. */
    public static void enter(TextView field, String text) {
        // Both the down and the up Enter events are sent, so a listener that reacts to either half
        // of the key press still fires.
        field.setText(text);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // Idling the main looper runs work posted by the key handler, such as page loads or
        // fragment transactions, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until done holds, while background work finishes; fails after 5 s. */
    public static void await(Callable<Boolean> done) throws Exception {
        // The loop runs at most 200 passes of 25 ms, so 200 × 25 ms gives the 5 s limit. Each pass
        // idles the main looper so that results posted from other threads get delivered.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more so that a timeout fails here with an assertion
        // instead of letting the test go on.
        assertTrue(done.call());
    }

    /** The field of the newest download dialog. */
    public static TextView dialogView(MainActivityVideoDownloder activity, int id) {
        // findFragmentByTag returns the most recently added fragment with the tag, so after one
        // dialog is cancelled and another shown, the fields come from the new one. With no such
        // dialog, getView is called on null and throws.
        return activity.getSupportFragmentManager().findFragmentByTag("fragment_downloader").getView().findViewById(id);
    }

    @Test
    public void startShowsTheBrowserAndPreparesTheDownloadFolder() {
        MainActivityVideoDownloder activity = Robolectric.buildActivity(MainActivityVideoDownloder.class).setup().get();

        // Every listed control, including the message strip, must be showing right after start.
        for (int id : new int[]{R.id.toolbar, R.id.myEditText, R.id.cleartext, R.id.webView, R.id.bottomBar,
                R.id.browserback, R.id.browserhome, R.id.browsernext, R.id.fab, R.id.linMessage}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.searchButton).isVisible());

        // The close control on the message strip hides the strip.
        activity.findViewById(R.id.linClose).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.linMessage).getVisibility());

        // The preferences file and its keys come from string resources, so the test reads the same
        // entries the activity writes. Mode 0 is private mode.
        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.pref_appname), 0);
        String dir = prefs.getString(activity.getString(R.string.pref_dir), "");
        assertTrue(dir.endsWith(activity.getString(R.string.foldername)));
        // Start must both store a folder path ending in the folder-name resource and create that
        // folder on disk.
        assertTrue(new File(dir).isDirectory());
        // The default is false, so this passes only if start stored an explicit true.
        assertTrue(prefs.getBoolean(activity.getString(R.string.pref_notificationdownloader), false));
        // Start asks for write access to external storage in its latest permission request.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    @Test
    public void typedAddressesLoadAndTheBarsMoveThroughHistory() {
        MainActivityVideoDownloder activity = Robolectric.buildActivity(MainActivityVideoDownloder.class).setup().get();
        EditText field = activity.findViewById(R.id.myEditText);
        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView web = shadowOf(webView);

        // An empty entry loads nothing, so the shadow still reports no loaded address.
        enter(field, "");
        assertNull(web.getLastLoadedUrl());
        enter(field, "example.com/a");
        assertEquals("http://example.com/a", web.getLastLoadedUrl());
        // Text containing a space is not treated as an address. It becomes a search query, with
        // the space encoded as "+".
        enter(field, "funny cats");
        assertEquals("https://www.google.com/search?q=funny+cats", web.getLastLoadedUrl());
        // The toolbar search item loads the field text just as Enter does, and keeps a scheme that
        // is already present.
        field.setText("https://example.org/b");
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.searchButton, 0);
        assertEquals("https://example.org/b", web.getLastLoadedUrl());

        // On each finished page the client runs the video catcher script through loadUrl, so the
        // script becomes the last loaded address.
        web.getWebViewClient().onPageFinished(webView, "https://example.org/b");
        assertEquals(VideoCatcherScript.getScript(), web.getLastLoadedUrl());

        web.pushEntryToHistory("http://example.com/a"); // the pages, as they finish loading
        web.pushEntryToHistory("https://example.org/b");
        // With two history entries, the back button, the next button and the back key give two
        // back calls and one forward call. This shows the back key steps back in the page rather
        // than leaving the activity.
        activity.findViewById(R.id.browserback).performClick();
        activity.findViewById(R.id.browsernext).performClick();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(2, web.getGoBackInvocations());
        assertEquals(1, web.getGoForwardInvocations());

        activity.findViewById(R.id.cleartext).performClick();
        assertEquals("", field.getText().toString());
        // The home button loads an empty address, and the shadow records it as the last load.
        activity.findViewById(R.id.browserhome).performClick();
        assertEquals("", web.getLastLoadedUrl());
    }

    @Test
    public void backWithNoHistoryAsksForASecondPressBeforeClosing() {
        MainActivityVideoDownloder activity = Robolectric.buildActivity(MainActivityVideoDownloder.class).setup().get();

        // With no page history, the first back press only shows a toast and keeps the activity
        // open. The second press finishes it.
        activity.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachCaughtVideoOpensTheDownloadDialogAndYoutubeIsRefused() {
        MainActivityVideoDownloder activity = Robolectric.buildActivity(MainActivityVideoDownloder.class).setup().get();
        // A page is loaded first so that the catches below happen while browsing.
        enter((EditText) activity.findViewById(R.id.myEditText), "example.com");
        WebView webView = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Returning true means the web view does not load the video itself. The dialog fragment is
        // committed only once the looper idles.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://example.com/one.mp4"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://example.com/one.mp4", dialogView(activity, R.id.editwebadress).getText().toString());
        dialogView(activity, R.id.btncancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A video address that reaches onPageFinished also opens a new dialog after the first one
        // is cancelled.
        client.onPageFinished(webView, "http://example.com/two.mp4");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://example.com/two.mp4", dialogView(activity, R.id.editwebadress).getText().toString());

        // A youtube address is overridden, but no dialog opens. A notice page with "Not Support"
        // is loaded through loadData, and the open dialog keeps the earlier address.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.youtube.com/v/three.mp4"));
        assertTrue(shadowOf(webView).getLastLoadData().data.contains("Not Support"));
        assertEquals("http://example.com/two.mp4", dialogView(activity, R.id.editwebadress).getText().toString());

        dialogView(activity, R.id.btncancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A web view download with no video extension in its address still opens the dialog. Its
        // format field shows the content length instead: 5 × 1024 × 1024 bytes divided by 1024²
        // gives 5.00 MB. The folder button is hidden for such downloads.
        shadowOf(webView).getDownloadListener().onDownloadStart("http://example.com/get?id=4", "agent", "", "video/mp4", 5 * 1024 * 1024);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://example.com/get?id=4", dialogView(activity, R.id.editwebadress).getText().toString());
        assertEquals("5.00 MB", dialogView(activity, R.id.format).getText().toString());
        assertEquals(View.GONE, dialogView(activity, R.id.btndir).getVisibility());
    }
}
