/*
 * Drives StihActivity under Robolectric with the test assets and checks the decoded rows and their
 * SMS counts, the title search, the intents and clipboard text of a row's actions, the favourite
 * star with the favourites screen, and the request the star sends to the site. A local HttpServer
 * records the raw query of each request it gets. It becomes the JVM's HTTP proxy when no proxy was
 * given, so site calls land there; these properties are global and stay set for later tests.
 */
package poetry.poets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class StihActivityTest {

    /**
     * The decoded text of the second poem, long enough to need two SMS parts, and reused to check
     * every row action.
     */
    private static final String LONG_POEM = "The road runs long past fields of rye,\nthe crows keep count beneath the sky,\n"
            + "and every mile I walk brings home more nigh.";
    /**
     * The server's thread adds to it while the test thread clears and reads it, hence a concurrent
     * list.
     */
    private static final List<String> siteQueries = new CopyOnWriteArrayList<String>();
    private static HttpServer site;

    /** The site's address is reached through a proxy on this machine: the one given to mvn, else this server. */
    @BeforeClass
    public static void startSite() throws Exception {
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", exchange -> {
            // Kept raw, so the test compares the query exactly as the app encoded it.
            siteQueries.add(exchange.getRequestURI().getRawQuery());
            // Every path gets a 200 response with an empty page.
            byte[] body = "<html></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        site.start();
        if (System.getProperty("http.proxyHost") == null) {
            proxy("127.0.0.1", String.valueOf(site.getAddress().getPort()));
        }
    }

    @AfterClass
    public static void stopSite() {
        site.stop(0);
    }

    private static void proxy(String host, String port) {
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", port);
    }

    private static StihActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume until it is visible, so
        // onCreate has already built the list.
        return Robolectric.buildActivity(StihActivity.class, intent).setup().get();
    }

    private static StihActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher intent carries no "section" extra, so the activity lists the poems asset.
        return open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    private static ListView list(StihActivity activity) {
        // Runs pending main-looper work, such as filter results, before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.list);
        list.measure(0, 0);
        // ListView creates child rows only during layout; a height of 4000 pixels fits all three
        // rows as children.
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int star(View row) {
        ImageView like = row.findViewById(R.id.itemIconLike);
        // Compares the drawable by the resource it was created from, star0 or star1.
        return shadowOf(like.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void launchShowsDecryptedPoemsWithSmsCounts() {
        ListView list = list(launch());
        assertEquals(3, list.getChildCount());
        assertEquals("Morning Frost", text(list.getChildAt(0), R.id.itemTitle));
        assertEquals("White grass at dawn,\nthe kettle sings alone.", text(list.getChildAt(0), R.id.itemText));
        assertEquals("1 SMS", text(list.getChildAt(0), R.id.sms_count));
        assertEquals("The Long Road Home", text(list.getChildAt(1), R.id.itemTitle));
        assertEquals(LONG_POEM, text(list.getChildAt(1), R.id.itemText));
        assertEquals("2 SMS", text(list.getChildAt(1), R.id.sms_count));
        assertEquals("Harbour Lights", text(list.getChildAt(2), R.id.itemTitle));
        assertEquals(R.drawable.star0, star(list.getChildAt(2)));
    }

    @Test
    public void searchNarrowsByTitleIgnoringCase() {
        StihActivity activity = launch();
        EditText search = activity.findViewById(R.id.search);
        // Mixed case still matches "The Long Road Home", so matching ignores case.
        search.setText("LONG road");
        ListView list = list(activity);
        assertEquals(1, list.getChildCount());
        assertEquals("The Long Road Home", text(list.getChildAt(0), R.id.itemTitle));
        search.setText("nowhere");
        assertEquals(0, list(activity).getChildCount());
        search.setText("");
        assertEquals(3, list(activity).getChildCount());

        // Filtering a copy of the rows in an adapter built with false leaves all three rows, in
        // their original order.
        PoemAdapter unfiltered = new PoemAdapter(activity, new ArrayList<Poem>(activity.adapter.items), false);
        unfiltered.filter("long");
        assertEquals(3, unfiltered.getCount());
        assertEquals("Morning Frost", unfiltered.getItem(0).title);
    }

    @Test
    public void rowActionsCarryThatRowsPoem() {
        StihActivity activity = launch();
        View row = list(activity).getChildAt(1);

        row.findViewById(R.id.itemIconSendSMS).performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        assertEquals(LONG_POEM, sms.getStringExtra("sms_body"));

        row.findViewById(R.id.itemIconShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals(LONG_POEM, share.getStringExtra(Intent.EXTRA_TEXT));

        row.findViewById(R.id.itemIconCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy appends the site's address after a space, unlike SMS and share.
        assertEquals(LONG_POEM + " www.poems.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void starSavesTheRecordAndTheFavoritesScreenListsIt() {
        StihActivity activity = launch();
        View like = list(activity).getChildAt(1).findViewById(R.id.itemIconLike);
        like.performClick();
        // The row is read again through list(), which idles and lays out after the click.
        assertEquals(R.drawable.star1, star(list(activity).getChildAt(1)));
        assertTrue(activity.isFavorite("2"));

        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("Favorites", menu.getItem(0).getTitle().toString());
        activity.onOptionsItemSelected(menu.getItem(0));
        // Opens the started favourites intent as a second activity, whose row shows the saved
        // record's text as stored.
        ListView favorites = list(open(shadowOf(activity).getNextStartedActivity()));
        assertEquals(1, favorites.getChildCount());
        assertEquals("The Long Road Home", text(favorites.getChildAt(0), R.id.itemTitle));
        assertEquals(LONG_POEM, text(favorites.getChildAt(0), R.id.itemText));

        like.performClick();
        assertEquals(R.drawable.star0, star(list(activity).getChildAt(1)));
        assertFalse(activity.isFavorite("2"));
        // After the removal the preference holds an empty JSON array, not a missing key.
        assertEquals("[]", activity.getPreferences(Context.MODE_PRIVATE).getString("favorites", null));
    }

    @Test
    public void starTellsTheSite() {
        // Saves whatever proxy is set, points it at the local server for this test only, and
        // restores it in finally even if the click throws.
        String host = System.getProperty("http.proxyHost");
        String port = System.getProperty("http.proxyPort");
        proxy("127.0.0.1", String.valueOf(site.getAddress().getPort()));
        // Clears queries left by earlier tests, whose stars may have reached the same server.
        siteQueries.clear();
        try {
            list(launch()).getChildAt(2).findViewById(R.id.itemIconLike).performClick();
        } finally {
            proxy(host, port);
        }
        // Exactly one request, carrying the third poem's section and id.
        assertEquals(List.of("act=set_favorit&mail=not&razd_id=poems&proizv_id=3"), siteQueries);
    }
}
