/*
 * Checks ReviewsActivity against the reviews archive that setUp copies from assets, then
 * MyReviewActivity's saving of the user's own review and the exchange that sends it. showReviews
 * builds the point as JSON and launches the activity, then pumps the main looper until the list
 * gets an adapter or is hidden, since the load runs on an executor. exchange sends the pending
 * review and marks it updated only when sending did not throw. The last test runs this against a
 * local StandInServer, first stopped and then started again, with the static SERVERS.sBaseUrl
 * pointed at its port.
 */
package com.ixmeno.wifi.gui.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmeno.lib.exchange.common.Files;
import com.ixmeno.lib.exchange.common.SERVERS;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.items.Network;
import com.ixmeno.lib.wifi.items.Review;
import com.ixmeno.lib.wifi.utils.DbReviewArchiveCache;
import com.ixmeno.lib.wifi.utils.ReviewManager;
import com.ixmeno.wifi_new.R;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** Reviews of a point from the archive, and my review kept for the exchange. */
@RunWith(RobolectricTestRunner.class)
public class ReviewsTest {

    /**
     * Hotspot key as the archive stores it, name then the second field joined by a colon.
     */
    private static final String CITY_HALL = "SeoulCityHall_WiFi:02:5e:00:00:00:01";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the reviews archive in place, as the start leaves it
        final boolean[] aDone = new boolean[1];
        Files.copyFileFromAssets(app, "maps/" + Files.extractFileName(SettingsCommon.sMapFileName) + "_free_reviews.sql",
                DbReviewArchiveCache.getPath(app), new Files.OnStatus() {
                    public void onStart() {}
                    public void onProgress(long nPos, long nSize) {}
                    public void onFinish() { aDone[0] = true; }
                    public void onError(String sReason) { fail(sReason); }
                });
        // The copy must have finished before copyFileFromAssets returned, since the flag is read
        // right away.
        assertTrue(aDone[0]);
    }

    /** Starts ReviewsActivity with the point and waits until the executor's load is shown. */
    private View showReviews(String sKey, String sName) throws Exception {
        // The same fields a point carries between screens; address and count are filled only so
        // the JSON is complete.
        JSONObject oPoint = new JSONObject().put("key", sKey).put("name", sName).put("addr", "").put("lat", 37.5663)
                .put("lon", 126.9779).put("type", "PT_NETWORK").put("spot", "PST_FREE").put("cnt", 1);
        Intent oIntent = new Intent(app, ReviewsActivity.class).putExtra("current_point", oPoint.toString());
        ReviewsActivity oActivity = Robolectric.buildActivity(ReviewsActivity.class, oIntent).setup().get();
        View oRoot = oActivity.findViewById(R.id.fragment_reviews);
        // Stops after 5 seconds, or when the list is hidden for an empty point, or once its
        // adapter is set.
        long nEnd = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < nEnd && oRoot.findViewById(R.id.lv_reviews).getVisibility() == View.VISIBLE
                && ((ListView) oRoot.findViewById(R.id.lv_reviews)).getAdapter() == null) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The header shows the point's name as passed in.
        assertEquals(sName, ((TextView) oRoot.findViewById(R.id.tv_reviews_point)).getText().toString());
        return oRoot;
    }

    @Test
    public void reviewsActivityShowsThePointsReviews() throws Exception {
        View oRoot = showReviews(CITY_HALL, "SeoulCityHall_WiFi");
        ListView oList = (ListView) oRoot.findViewById(R.id.lv_reviews);
        assertEquals(2, oList.getAdapter().getCount());
        View oRow = oList.getAdapter().getView(0, null, oList); // newest first
        assertEquals("Weak signal inside the library wing.", ((TextView) oRow.findViewById(android.R.id.text1)).getText().toString());
        // The second line starts with the author and a comma, followed by text the test leaves
        // unchecked.
        assertTrue(((TextView) oRow.findViewById(android.R.id.text2)).getText().toString().startsWith("tom_k, "));
        // With reviews present, the empty text stays hidden.
        assertEquals(View.GONE, oRoot.findViewById(R.id.tv_reviews_empty).getVisibility());
    }

    @Test
    public void pointWithoutReviewsShowsTheEmptyText() throws Exception {
        // This key has no rows in the reviews archive.
        View oRoot = showReviews("Insadong_WiFi:02:5e:00:00:00:06", "Insadong_WiFi");
        assertEquals(View.VISIBLE, oRoot.findViewById(R.id.tv_reviews_empty).getVisibility());
        assertEquals(View.GONE, oRoot.findViewById(R.id.lv_reviews).getVisibility());
    }

    /** One exchange round as WifiStatePlugin runs it; false when the send failed. */
    private boolean exchange(ReviewManager oManager, Network oNetwork) {
        Review oReview = oManager.getMyReview(oNetwork);
        // Nothing pending counts as a successful round.
        if (oReview == null) return true;
        try {
            oManager.sendMyReview(app, oReview);
            // Marked as sent only after sendMyReview returned, so a throwing send leaves the
            // review pending.
            oManager.updateMyReview(oReview);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void myReviewIsSavedFoundAndSentOnce() throws Exception {
        Intent oIntent = new Intent(app, MyReviewActivity.class).putExtra("ssid", "Cafe_WiFi").putExtra("bssid", "02:5e:00:00:00:42");
        MyReviewActivity oActivity = Robolectric.buildActivity(MyReviewActivity.class, oIntent).setup().get();
        ((TextView) oActivity.findViewById(R.id.et_my_review)).setText("  Quick and free  ");
        oActivity.findViewById(R.id.btn_my_review_save).performClick();
        // Saving closes the screen.
        assertTrue(oActivity.isFinishing());

        Network oNetwork = new Network("Cafe_WiFi", "02:5e:00:00:00:42", Network.TYPE_OPEN, -50);
        ReviewManager oManager = new ReviewManager(app);
        // The saved text was trimmed of the surrounding spaces.
        assertEquals("Quick and free", oManager.getMyReview(oNetwork).sText);

        // no server: the review stays for the next exchange
        StandInServer oServer = StandInServer.start(0, new File("src/main/assets/maps"));
        try {
            SERVERS.sBaseUrl = "http://127.0.0.1:" + oServer.getPort() + "/";
            // Stopping it leaves the URL pointing at a closed port, so the send fails.
            oServer.stop();
            assertFalse(exchange(oManager, oNetwork));
            assertNotNull(oManager.getMyReview(oNetwork));

            oServer = StandInServer.start(0, new File("src/main/assets/maps"));
            SERVERS.sBaseUrl = "http://127.0.0.1:" + oServer.getPort() + "/";
            assertTrue(exchange(oManager, oNetwork));
            // The second round finds nothing pending and does not send again.
            assertTrue(exchange(oManager, oNetwork));
            assertNull(oManager.getMyReview(oNetwork));
            List<Map<String, Object>> aReviews = oServer.getReviews();
            // The server received exactly one review, keyed by name and the second field.
            assertEquals(1, aReviews.size());
            assertEquals("Cafe_WiFi:02:5e:00:00:00:42", aReviews.get(0).get("key"));
            assertEquals("Quick and free", aReviews.get(0).get("text"));
        } finally {
            oServer.stop();
            // sBaseUrl is static, so it is reset to keep later tests from using this server's
            // port.
            SERVERS.sBaseUrl = "http://127.0.0.1:8765/";
        }
    }
}
