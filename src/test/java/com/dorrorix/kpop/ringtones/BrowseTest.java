/*
 * Robolectric flows that start the app and go through MainActivity's pager pages: 0 is the home
 * list, 1 and 2 the top new and top downloads pages, and 3 the search page. The static helpers
 * find a page's fragment by the tag "android:switcher:<pager id>:<index>", read rows from the
 * adapter (names) or from the laid-out children (shown), and tap or key views; BrowseRulesTest
 * reuses them. resetState puts the stub server, HTTP caches and the fragments' and Commons'
 * statics back before and after each test, and the tests run in name order.
 */
package com.dorrorix.kpop.ringtones;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorrorix.kpop.ringtones.common.Commons;
import com.dorrorix.kpop.ringtones.fragment.ListDataTopFragment;
import com.dorrorix.kpop.ringtones.fragment.ListFragment;
import com.dorrorix.kpop.ringtones.model.Ringtone;
import com.dorrorix.kpop.ringtones.request.HttpGetService;
import com.dorrorix.kpop.ringtones.request.HttpRequest;
import com.dorrorix.kpop.ringtones.ui.UITextView;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;
import stubserver.StubServerRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Browsing and searching, each driven from the app's start through MainActivity's own screens.
 * The deep link test runs first (by name): it needs the top keys as a new process has them.
 */
@RunWith(StubServerRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowseTest {
    /**
     * First rows expected on the top new list; tests check a prefix, not the whole list.
     */
    static final List<String> TOP_NEW = Arrays.asList("Summer Dance", "Love Forever", "Blue Moon", "Love Signal");
    static final List<String> TOP_DOWN = Arrays.asList("Happy Morning", "Summer Dance", "Star Light", "Love Wave");
    /**
     * The first five rows shown on the search page before any query, with "love" as the first
     * trend from the server.
     */
    static final List<String> KEYWORDS = Arrays.asList("Search trends", "Top new", "Top downloads", "Top new in the world", "love");

    @Before
    public void setUp() {
        resetState();
    }

    /** What the app keeps in statics between tests (and the server modes), back to a fresh start. */
    static void resetState() {
        StubServer.reset();
        HttpRequest.cleanCache();
        HttpGetService.clearCache();
        // Nulling these makes Commons build them again from saved preferences on the next read.
        Commons.defaultOnlineRingtones = null;
        Commons.downloadRingtones = null;
        // Scroll positions are statics; left set, a later test's list would open scrolled.
        ListFragment.currentScrollIndex = 0;
        ListDataTopFragment.currentScrollIndex = 0;
    }

    @After
    public void tearDown() {
        // Set by the suggestions test; clearing it gives later tests hidden windows again.
        System.clearProperty("robolectric.areWindowsMarkedVisible");
        Thread.setDefaultUncaughtExceptionHandler(null);
        resetState();
    }

    // ------------------------------------------------------------ helpers

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static View page(MainActivity main, int index) {
        // The tag is the one FragmentPagerAdapter gives its pages; a page not yet created, or one
        // without a view, gives null.
        Fragment f = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index);
        return f == null ? null : f.getView();
    }

    static ListView list(MainActivity main, int index) {
        View page = page(main, index);
        // The search page keeps its rows in a list with its own id; every other page uses
        // listview_ringtone.
        return page == null ? null : (ListView) page.findViewById(index == 3 ? R.id.listsearch_ringtone : R.id.listview_ringtone);
    }

    /** Every row's ringtone name. */
    static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        // A missing list or adapter gives an empty list, so waitFor can poll before the page
        // exists.
        ListAdapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            out.add(((Ringtone) adapter.getItem(i)).getName());
        }
        return out;
    }

    /** The text of the rows on screen. */
    static List<String> shown(ListView list) {
        List<String> out = new ArrayList<>();
        // Only children laid out on screen are read, so rows scrolled away are left out, and each
        // row must hold a ringtone_list_name text view.
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.ringtone_list_name)).getText().toString());
        }
        return out;
    }

    static boolean startsWith(List<String> list, List<String> first) {
        // The size check keeps subList from throwing when the list is shorter than the prefix.
        return list.size() >= first.size() && list.subList(0, first.size()).equals(first);
    }

    static boolean shows(MainActivity main, int index, List<String> first) {
        return startsWith(names(list(main, index)), first);
    }

    static int pageIndex(MainActivity main) {
        return ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem();
    }

    static void tapRow(ListView list, String text) {
        // The row is found among laid-out children, so its index is also its child index; the
        // click goes to the row's inner layout, which is what handles a tap.
        int i = shown(list).indexOf(text);
        assertTrue(text + " not in " + shown(list), i >= 0);
        list.getChildAt(i).findViewById(R.id.list_ringtone_layout).performClick();
    }

    static void key(View view, int code) {
        // A down then an up event, as a real key press sends.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    // ------------------------------------------------------------ one test per flow

    @Test
    public void deepLinkOpensSearchPageWithItsKey() {
        // A song link opens the search page with the link's name as the key and its one match as
        // the result.
        MainActivity song = Device.startApp(new Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example/bai-hat/love-wave.html")));
        assertEquals(3, pageIndex(song));
        assertEquals("love wave", ((TextView) song.findViewById(R.id.edt_search)).getText().toString());
        assertTrue(Device.waitFor(() -> names(list(song, 3)).equals(Collections.singletonList("Love Wave")), 5000));

        // A top downloads link puts the top key in the field and shows the server's top downloads
        // list.
        MainActivity top = Device.startApp(new Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example/top-downloads")));
        assertEquals(3, pageIndex(top));
        assertEquals("topdown", ((TextView) top.findViewById(R.id.edt_search)).getText().toString());
        assertTrue(names(list(top, 3)).toString(), Device.waitFor(() -> shows(top, 3, TOP_DOWN), 5000));
    }

    @Test
    public void homeListPutsDownloadsFirstAndOpensTopPages() throws Exception {
        MainActivity main = Device.startApp();
        assertEquals(Arrays.asList("Love Signal", "Summer Dance", "Neon Heart"), shown(list(main, 0)));

        // Summer Dance saved as the detail screen saves a download, then the reload broadcast.
        File mp3 = new File(app().getFilesDir(), "summer-dance.mp3");
        assertTrue(mp3.exists() || mp3.createNewFile());
        RingtonePreferences.getInstance().putStringSet("cached_data_down", Collections.singleton(
                Ringtone.newRingtone("104", "Summer Dance", "kpop/song-04.mp3").setFile(mp3.getPath()).setIndex(1).toString()));
        Commons.downloadRingtones = null;
        app().sendBroadcast(new Intent("UpdateListView").putStringArrayListExtra("keyNotGetBroadCast",
                new ArrayList<>(Collections.singletonList("ListFragment"))));
        Device.run(200);
        // The downloaded Summer Dance moves to the top and its default row does not show twice, so
        // the list stays at three rows.
        assertEquals(Arrays.asList("Summer Dance", "Love Signal", "Neon Heart"), shown(list(main, 0)));
        assertEquals(mp3.getPath(), ((Ringtone) list(main, 0).getAdapter().getItem(0)).getFile());

        // Exit, then open the app again in the same process: the download still comes first.
        main.finish();
        main = Device.startApp();
        assertEquals(Arrays.asList("Summer Dance", "Love Signal", "Neon Heart"), shown(list(main, 0)));

        // The home page's top buttons switch to pages 1 and 2; back from a top page returns to
        // page 0.
        page(main, 0).findViewById(R.id.topNew_action).performClick();
        assertEquals(1, pageIndex(main));
        main.onBackPressed();
        assertEquals(0, pageIndex(main));
        page(main, 0).findViewById(R.id.topDownd_action).performClick();
        assertEquals(2, pageIndex(main));
    }

    @Test
    public void topPagesShowServerListsAndHeaderButtonsSwitch() {
        MainActivity main = Device.startApp();
        page(main, 0).findViewById(R.id.topNew_action).performClick();
        assertTrue(Device.waitFor(() -> shows(main, 1, TOP_NEW), 5000));
        // Top new has 14 rows on the server, all on page 1.
        assertEquals(14, names(list(main, 1)).size());
        // The header buttons on page 1 switch its list in place without changing page; only the
        // home button for top downloads opens page 2.
        page(main, 1).findViewById(R.id.topDownd_action).performClick();
        assertTrue(Device.waitFor(() -> shows(main, 1, TOP_DOWN), 5000));
        page(main, 1).findViewById(R.id.topNew_action).performClick();
        assertTrue(Device.waitFor(() -> shows(main, 1, TOP_NEW), 5000));

        main.onBackPressed();
        page(main, 0).findViewById(R.id.topDownd_action).performClick();
        assertTrue(Device.waitFor(() -> shows(main, 2, TOP_DOWN), 5000));
    }

    @Test
    public void searchShowsTrendsOfflineThenServerMatchesAndGoesBack() {
        MainActivity main = Device.startApp();
        main.findViewById(R.id.button_search_top).performClick();
        assertEquals(3, pageIndex(main));
        ListView list = list(main, 3);
        TextView field = main.findViewById(R.id.edt_search);
        // names gives each row's key (header, top keys, then trends) while shown gives their
        // screen text.
        assertTrue(shown(list).toString(), Device.waitFor(() -> startsWith(shown(list), KEYWORDS)
                && names(list).equals(Arrays.asList("search_trends", "topnew", "topdown", "world hits", "love", "dance", "summer", "dream")), 5000));

        tapRow(list, "Top new");
        assertEquals("topnew", field.getText().toString());
        assertTrue(Device.waitFor(() -> shows(main, 3, TOP_NEW), 5000));

        field.setText("a");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Right after the search action, before the server answers, the list shows the bundled
        // matches for "a"; the server's 10 rows then replace them.
        assertEquals(Arrays.asList("Classic Bell", "Digital Beep", "Happy Tune"), names(list));
        assertTrue(Device.waitFor(() -> names(list).size() == 10 && names(list).get(0).equals("Love Signal"), 5000));

        // The request row at the page's end opens the screen for asking for a ringtone.
        page(main, 3).findViewById(R.id.layout_add_request).performClick();
        assertEquals(RequestRingtoneActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // The first back clears the field and brings the trend rows back on page 3; only the
        // second back leaves for home and hides the field.
        main.onBackPressed();
        assertEquals("", field.getText().toString());
        assertEquals(3, pageIndex(main));
        assertTrue(Device.waitFor(() -> startsWith(shown(list), KEYWORDS), 5000));
        main.onBackPressed();
        assertEquals(0, pageIndex(main));
        assertEquals(View.GONE, field.getVisibility());
    }

    @Test
    public void suggestionsDropDownAndPickingOrEnterSearches() {
        // A drop-down shows only in a visible window; Robolectric marks windows hidden unless told.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        MainActivity main = Device.startApp();
        main.findViewById(R.id.layout_topbar).performClick();
        UITextView field = main.findViewById(R.id.edt_search);
        ProgressBar loading = main.findViewById(R.id.pb_loading_indicator);
        // The drawable records whether the spinner was ever made visible, since by the time the
        // popup is up it is gone again.
        boolean[] spun = {false};
        loading.setIndeterminateDrawable(new ColorDrawable() {
            @Override
            public boolean setVisible(boolean visible, boolean restart) {
                spun[0] |= visible;
                return super.setVisible(visible, restart);
            }
        });
        field.setText("l");
        Device.run(300);
        // One letter is too short to ask for suggestions.
        assertTrue(StubServer.received("suggestion").isEmpty());

        field.setText("lo");
        assertTrue(Device.waitFor(field::isPopupShowing, 5000));
        assertTrue(spun[0]);
        assertEquals(View.GONE, loading.getVisibility());
        ListView drop = shadowOf(app()).getLatestListPopupWindow().getListView();
        List<String> suggestions = new ArrayList<>();
        for (int i = 0; i < drop.getChildCount(); i++) {
            suggestions.add(((TextView) drop.getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList("Love Signal", "Love Wave", "Endless Love", "Dream Catcher Melody", "Love Forever"), suggestions);
        // The request carries the typed text and asks for at most 5 suggestions, matching the five
        // rows shown.
        assertTrue(StubServer.received("suggestion").toString(), StubServer.received("suggestion").get(0).matches("q=lo\\|.*limit=5"));

        // Picking a suggestion puts its name in the field and searches for it.
        drop.performItemClick(drop.getChildAt(1), 1, 1);
        assertEquals("Love Wave", field.getText().toString());
        assertTrue(Device.waitFor(() -> names(list(main, 3)).equals(Collections.singletonList("Love Wave")), 5000));

        field.setText("dance");
        assertTrue(Device.waitFor(field::isPopupShowing, 5000));
        // Enter closes the drop-down and searches the typed text.
        key(field, KeyEvent.KEYCODE_ENTER);
        assertFalse(field.isPopupShowing());
        assertTrue(Device.waitFor(() -> names(list(main, 3)).equals(Collections.singletonList("Summer Dance")), 5000));

        field.setText("lo");
        field.setSelection(2);
        // Deleting back to one letter brings the trend keyword rows back.
        key(field, KeyEvent.KEYCODE_DEL);
        assertEquals("l", field.getText().toString());
        assertTrue(Device.waitFor(() -> startsWith(shown(list(main, 3)), KEYWORDS), 5000));
    }
}
