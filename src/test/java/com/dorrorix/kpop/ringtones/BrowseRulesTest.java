/*
 * Robolectric tests that drive MainActivity's search and top pages against the stub server and
 * check the rules under browsing: search paging offsets, late answers, offline filtering, bundled
 * fallbacks, web link parsing, adapter edge rows and Ringtone equality. The page, list and row
 * helpers come from BrowseTest, and BrowseTest.resetState runs before and after each test so
 * cached answers and scroll positions do not carry over. Search tests call openSearch first
 * because it fills the main, field and results fields that search and scrollToEnd read.
 */
package com.dorrorix.kpop.ringtones;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrorix.kpop.ringtones.adapter.ListRingtoneAdapter;
import com.dorrorix.kpop.ringtones.common.Commons;
import com.dorrorix.kpop.ringtones.model.Ringtone;
import com.dorrorix.kpop.ringtones.request.HttpGetService;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import stubserver.StubServer;
import stubserver.StubServerRunner;

import static com.dorrorix.kpop.ringtones.BrowseTest.TOP_DOWN;
import static com.dorrorix.kpop.ringtones.BrowseTest.TOP_NEW;
import static com.dorrorix.kpop.ringtones.BrowseTest.app;
import static com.dorrorix.kpop.ringtones.BrowseTest.list;
import static com.dorrorix.kpop.ringtones.BrowseTest.names;
import static com.dorrorix.kpop.ringtones.BrowseTest.page;
import static com.dorrorix.kpop.ringtones.BrowseTest.shown;
import static com.dorrorix.kpop.ringtones.BrowseTest.shows;
import static com.dorrorix.kpop.ringtones.BrowseTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the browse and search jobs rest on: paging, keyword rows and top keys, bundled
 * fallbacks, the offline filter, web link parsing and the list adapter's rows.
 */
@RunWith(StubServerRunner.class)
public class BrowseRulesTest {
    /**
     * Set by openSearch or by a test itself; search and scrollToEnd need these set first.
     */
    private MainActivity main;
    private TextView field;
    private ListView results;

    @Before
    public void setUp() {
        BrowseTest.resetState();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(null);
        BrowseTest.resetState();
    }

    /**
     * Opens the app, taps the top search button and takes the list on page 3, then waits for the
     * trend keyword request and 300 ms more so its rows are in place.
     */
    private void openSearch() {
        main = Device.startApp();
        main.findViewById(R.id.button_search_top).performClick();
        field = main.findViewById(R.id.edt_search);
        results = list(main, 3);
        // The trend keywords come first.
        assertTrue(Device.waitFor(() -> StubServer.log().toString().contains("/rest/statistic"), 5000));
        Device.run(300);
    }

    private void search(String text) {
        field.setText(text);
        // Fires the search key action as a keyboard would; it does not wait for any answer, so
        // callers wait for rows themselves.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private void scrollToEnd() {
        Device.run(1100); // the list loads at most one page a second
        // Selecting the last row is what makes the list ask for its next page; the following 500
        // ms lets that answer arrive.
        results.setSelection(results.getCount() - 1);
        Device.run(500);
    }

    /**
     * Turns each search request the stub received into "query@offset", e.g. a call with q=a|… and
     * offset=10 gives "a@10"; the query is cut at the first '|'.
     */
    private static List<String> offsets() {
        List<String> out = new ArrayList<>();
        for (String call : StubServer.received("search")) {
            out.add(call.replaceAll(".*q=([^|]*).*offset=(\\d+).*", "$1@$2"));
        }
        return out;
    }

    @Test
    public void searchLoadsPagesOnScrollUntilAnEmptyPageAndTopKeysHaveOne() {
        openSearch();
        search("a");
        // The first page holds 10 rows; the second adds only Ocean Breeze; the third is empty and
        // ends paging, so a further scroll asks for nothing.
        assertTrue(Device.waitFor(() -> names(results).size() == 10, 5000));
        scrollToEnd();
        assertTrue(Device.waitFor(() -> names(results).size() == 11, 5000));
        assertEquals("Ocean Breeze", names(results).get(10));
        scrollToEnd();
        scrollToEnd();
        assertEquals(11, names(results).size());
        assertEquals(Arrays.asList("a@0", "a@10", "a@20"), offsets());

        // A top key loads its whole list as one page: 14 rows, no more after scrolling, and no
        // search request, since the offsets below gain only love@0.
        search("topnew");
        assertTrue(Device.waitFor(() -> shows(main, 3, TOP_NEW), 5000));
        scrollToEnd();
        assertEquals(14, names(results).size());

        search("love");
        assertTrue(Device.waitFor(() -> names(results).equals(
                Arrays.asList("Love Signal", "Love Wave", "Endless Love", "Love Forever")), 5000));
        assertEquals(Arrays.asList("a@0", "a@10", "a@20", "love@0"), offsets());
    }

    /**
     * Runs without openSearch because the lock must already be held when the search page opens.
     */
    @Test
    public void lateAnswersToEarlierQueriesDoNotReplaceTheLatestSearch() {
        main = Device.startApp();
        // Holding HttpGetService's lock stalls the keyword and top list requests, as a slow server would.
        synchronized (HttpGetService.class) {
            main.findViewById(R.id.button_search_top).performClick();
            field = main.findViewById(R.id.edt_search);
            results = list(main, 3);
            search("topnew");
            Device.run(300);
            search("dance");
            // The dance answer arrives while the lock is held, so the stalled top list answer is
            // the late one; the 1000 ms after release lets it come in, and the list must still
            // show dance's result.
            assertTrue(Device.waitFor(() -> names(results).equals(Arrays.asList("Summer Dance")), 5000));
        }
        Device.run(1000);
        assertEquals(Arrays.asList("Summer Dance"), names(results));
    }

    @Test
    public void offlineSearchShowsOnlyBundledMatchesIgnoringCase() {
        openSearch();
        // A null active network makes the app treat the device as offline, so only the bundled
        // ringtones are searched.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        search("BELL");
        Device.run(500);
        assertEquals(Arrays.asList("Classic Bell"), names(results));
        search("o");
        Device.run(500);
        // "o" keeps Soft Chime and Morning Birds and drops the bundled names without an "o".
        assertEquals(Arrays.asList("Soft Chime", "Morning Birds"), names(results));
        assertTrue(StubServer.received("search").isEmpty());
    }

    @Test
    public void bundledTrendKeywordsKeepTheHeaderRowSoTopKeysStayRight() {
        StubServer.setMode("/rest/statistic", "500");
        openSearch();
        // After the failed request the app tries the fallback server once, then the bundled list.
        assertTrue(Device.waitFor(() -> StubServer.log().toString().matches("(?s).*statistic[^,]*error=true.*"), 5000));
        Device.run(500);
        // The bundled list keeps "search_trends" as row 0, so topnew and topdown stay at rows 1
        // and 2 and the top keys in Commons keep their values.
        assertEquals(Arrays.asList("search_trends", "topnew", "topdown", "world hits", "kpop", "ballad", "dance", "love song"), names(results));
        assertEquals(Arrays.asList("Search trends", "Top new", "Top downloads", "Top new in the world", "kpop"), shown(results).subList(0, 5));
        assertEquals("topnew", Commons.TOPNEWKEY);
        assertEquals("topdown", Commons.TOPDOWNKEY);

        tapRow(results, "Top downloads");
        assertEquals("topdown", field.getText().toString());
        assertTrue(Device.waitFor(() -> shows(main, 3, TOP_DOWN), 5000));

        // Past the end the adapter gives the last row; before the start or when empty, a placeholder.
        ListRingtoneAdapter adapter = (ListRingtoneAdapter) results.getAdapter();
        // The list now holds the top downloads, whose last row is Ocean Breeze, so index 99 falls
        // past the end.
        assertEquals("Ocean Breeze", adapter.getItem(99).getName());
        assertEquals("loading", adapter.getItem(-1).getId());
        assertNull(adapter.getView(-1, null, results).findViewById(R.id.ringtone_list_name));
        assertEquals("loading", new ListRingtoneAdapter(main, new ArrayList<>()).getItem(0).getId());
    }

    @Test
    public void trendKeywordsStayOnTheSearchPageWhenTheCachesClearOnTheReturnOnline() {
        openSearch();
        List<String> trends = names(results);
        // Going offline and back online, each time through pause and resume, must leave the 8
        // trend rows on the page.
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        main.onPause();
        main.onResume();
        shadowOf(cm).setActiveNetworkInfo(online);
        main.onPause();
        main.onResume();
        Device.run(1000);
        assertEquals(8, trends.size());
        assertEquals(trends, names(results));
    }

    @Test
    public void topListsFallBackToTheCountrysBundledListsWhenTheServerGivesNone() {
        StubServer.setMode("/rest/ringtopnew", "empty");
        StubServer.setMode("/rest/ringtopdown", "404");
        main = Device.startApp();
        View top = page(main, 1);
        View loading = top.findViewById(R.id.progress_bar_loading);
        top.findViewById(R.id.topNew_action).performClick();
        // The spinner shows as soon as the button is tapped; the bundled list appears only after
        // it is gone.
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertTrue(Device.waitFor(() -> loading.getVisibility() == View.GONE, 5000));
        assertEquals(Arrays.asList("Seoul Morning", "Neon Heart", "Starlight Dance", "Blue Spring", "Candy Beat"), names(list(main, 1)));
        top.findViewById(R.id.topDownd_action).performClick();
        assertTrue(Device.waitFor(() -> loading.getVisibility() == View.GONE, 5000));
        assertEquals(Arrays.asList("Golden Stage", "Pink Moon", "Summer Rain", "Dream Light", "Silver Wings"), names(list(main, 1)));
    }

    @Test
    public void homeListFallsBackToTheBundledOfflineListWithoutDefaults() {
        main = Device.startApp();
        // An empty saved set and a null static leave no default online ringtones to read, so the
        // home list must use its bundled offline list.
        RingtonePreferences.getInstance().putStringSet("DEFAULT_ONLINE_CACHE_DATA", new HashSet<>());
        Commons.defaultOnlineRingtones = null;
        app().sendBroadcast(new Intent("UpdateListView").putStringArrayListExtra("keyNotGetBroadCast",
                new ArrayList<>(Arrays.asList("ListFragment"))));
        Device.run(200);
        assertEquals(Arrays.asList("Classic Bell", "Soft Chime", "Morning Birds", "Digital Beep", "Happy Tune"), names(list(main, 0)));
    }

    @Test
    public void webLinksGiveTheSearchKey() {
        // Each pair is a link and the search key it should give, or null for a link that gives
        // none.
        String[][] links = {
                {"https://site.example/bai-hat/some-song_name.html", "some song name"},
                {"https://site.example/tim-kiem/love%20wave", "love wave"},
                {"https://site.example/tim-kiem/summer+dance", "summer dance"},
                {"https://site.example/danh-muc/k-pop.ballad", "k pop ballad"},
                {"https://site.example/top-news", "topnew"},
                {"https://site.example/top-downloads", "topdown"},
                {"https://site.example/about.html", null},
        };
        for (String[] link : links) {
            // StartActivity reads the link, forwards it and is finished; the forwarded intent
            // carries the key, and the link is the assertion message.
            Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link[0]))).setup().get().finish();
            assertEquals(link[0], link[1], shadowOf(app()).getNextStartedActivity().getStringExtra("onSearchKey"));
        }
    }

    @Test
    public void aListedRingtoneIsTheSameOneParsedFromTheServer() {
        Ringtone listed = Ringtone.newRingtone("101", "Love Signal", "kpop/song-01.mp3");
        // The parsed ringtone has no name and is still equal to the listed one built from the same
        // id and url.
        assertTrue(listed.equals(new Gson().fromJson("{id: '101', url: 'kpop/song-01.mp3'}", Ringtone.class)));
    }

    @Test
    public void ringtonesWithTheSameUrlAreOneKeyWhateverTheSignOfItsHash() {
        // A HashSet finds a second, separately built ringtone with the same values, so its
        // hashCode and equals agree.
        String url = "kpop/summer-dance.mp3";
        assertTrue(new HashSet<>(Arrays.asList(Ringtone.newRingtone("102", "Summer Dance", url)))
                .contains(Ringtone.newRingtone("102", "Summer Dance", url)));
    }
}
