/*
 * Robolectric test of the link search that the fab opens. A local HttpServer answers with a page
 * whose content depends on the request's User-Agent. The test checks that the searcher fetches
 * each address once with a mobile agent and once with a desktop agent. It also checks that mp4
 * links from the answers are listed, that one toast is shown when none are found, and that tapping
 * a listed link opens the download dialog. serve starts the server on a free port before each test
 * and sets base. The handler also reads base when it builds links. stop shuts the server down
 * after the test.
 */
package epic.video.downloader.videodownloader.fragments;

import static epic.video.downloader.videodownloader.activity.MainActivityVideoDownloderTest.await;
import static epic.video.downloader.videodownloader.activity.MainActivityVideoDownloderTest.dialogView;
import static epic.video.downloader.videodownloader.activity.MainActivityVideoDownloderTest.enter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import epic.video.downloader.R;
import epic.video.downloader.videodownloader.activity.MainActivityVideoDownloder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class mp4SearcherTest {

    private HttpServer server;
    private String base;
    /**
     * Holds each request's User-Agent in arrival order. Its size tells the test how many fetches
     * the searcher made.
     */
    private final List<String> agents = new ArrayList<>();

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            agents.add(agent);
            // The page holds its links only for a desktop browser.
            String page = exchange.getRequestURI().getPath().equals("/page.html") && agent.contains("Macintosh")
                    ? "<video><source src='" + base + "/media/clip.mp4'></video><a href=\"" + base + "/about.html\">"
                    : "<p>no video here</p>";
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // "/gone" is answered with status 404 and the same no-video body. Every other path
            // gets status 200.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/gone") ? 404 : 200, body.length);
            // Closing the response body completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // base is read from the bound port after start. The handler reads it at request time, so
        // the links it serves point back to this server.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void fabListsThePagesMp4LinksAndATapOpensTheDownloadDialog() throws Exception {
        MainActivityVideoDownloder activity = Robolectric.buildActivity(MainActivityVideoDownloder.class).setup().get();
        enter((EditText) activity.findViewById(R.id.myEditText), base + "/page.html");

        // The fab copies the current page address to the clipboard and opens the searcher
        // fragment, which starts searching that address.
        activity.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(base + "/page.html", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        mp4Searcher searcher = (mp4Searcher) activity.getSupportFragmentManager().findFragmentByTag("fragment_mp4Searcher");
        RecyclerView links = searcher.getView().findViewById(R.id.my_recycler_Searcher);
        // The wait lasts until the adapter holds one link and its row is bound, since the test
        // later reads and clicks that row.
        await(() -> links.getAdapter() != null && links.getAdapter().getItemCount() == 1
                && links.findViewHolderForAdapterPosition(0) != null);
        // The page was fetched twice, first with a mobile agent and then with a desktop one. Only
        // the desktop answer holds links, so the one listed link comes from the second fetch. The
        // anchor to the html page is not listed.
        assertEquals(2, agents.size());
        assertTrue(agents.get(0).contains("Mobile"));
        assertTrue(agents.get(1).contains("Macintosh"));
        TextView title = links.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title);
        // The row title is the last path segment of the link.
        assertEquals("clip.mp4", title.getText().toString());

        // A page with no mp4 links costs two more fetches and ends in the not-found toast.
        enter((EditText) searcher.getView().findViewById(R.id.editurltagret), base + "/none");
        await(() -> "Sorry Not Found Download Links. ".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(4, agents.size());

        // A page that answers with an error is asked for once per agent, and said once not to hold links.
        int toasts = ShadowToast.shownToastCount();
        enter((EditText) searcher.getView().findViewById(R.id.editurltagret), base + "/gone");
        await(() -> agents.size() >= 6 && ShadowToast.shownToastCount() > toasts);
        // The extra sleep and idle let a late second toast appear before counting, so a duplicate
        // toast would be caught.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, agents.size());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());

        // The row from the first search is still listed after the failed searches. Tapping it
        // opens the download dialog with that link's address.
        links.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(base + "/media/clip.mp4", dialogView(activity, R.id.editwebadress).getText().toString());
    }
}
