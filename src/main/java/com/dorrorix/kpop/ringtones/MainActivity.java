/*
 * Hosts the app's main screen, where a ViewPager handed in through setViewPagerMain switches
 * between fragment pages, and wires up the toolbar, drawer, search box, broadcast receivers and
 * background services at creation. Search text from key events, suggestion clicks or the search
 * button goes into doSearchListener, which passes it to every registered SearchListener. Page
 * changes go through setCurrentItem into doFragmentListener, which tells every FragmentListener,
 * including the inner tracker whose current and previous page drive back navigation. Resetting the
 * default ringtones runs through a confirm dialog broadcast, permission checks, onResume and
 * onRequestPermissionsResult, with isResetRingtone carrying a pending reset across those
 * callbacks.
 */
package com.dorrorix.kpop.ringtones;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.dorrorix.kpop.ringtones.adapter.SearchRingtoneAdapter;
import com.dorrorix.kpop.ringtones.ads.InterstitialManager;
import com.dorrorix.kpop.ringtones.common.Commons;
import com.dorrorix.kpop.ringtones.common.InternetChecker;
import com.dorrorix.kpop.ringtones.fragment.MainFragment;
import com.dorrorix.kpop.ringtones.listener.Event;
import com.dorrorix.kpop.ringtones.listener.EventListener;
import com.dorrorix.kpop.ringtones.listener.FragmentListener;
import com.dorrorix.kpop.ringtones.listener.SearchListener;
import com.dorrorix.kpop.ringtones.model.Ringtone;
import com.dorrorix.kpop.ringtones.request.HttpGetService;
import com.dorrorix.kpop.ringtones.request.HttpRequest;
import com.dorrorix.kpop.ringtones.request.URLBuilder;
import com.dorrorix.kpop.ringtones.service.AlarmNotification;
import com.dorrorix.kpop.ringtones.service.GetOriginStorageManager;
import com.dorrorix.kpop.ringtones.service.NotificationService;
import com.dorrorix.kpop.ringtones.ui.UITextView;

import java.util.HashMap;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.ringtone.apprater.AppRater;
import org.ringtone.apprater.model.RaterModel;

public class MainActivity extends BaseActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener {
    private static final String TAG = "MainActivity";
    /**
     * Passed to the search box's setThreshold, together with the suggestion adapter set in
     * afterOnCreate.
     */
    private static final int THRESHOLD = 2;
    /**
     * Static handle to the live activity, set in afterOnCreate and onResume and cleared at the end
     * of onDestroy, so getInstance can return null.
     */
    private static MainActivity instance;
    /**
     * Static, so it outlives a single activity: onBackPressed sets it false when the exit dialog
     * opens, the CLOSE_WAIT intent in sendBroadcast sets it from its extra, and finish sets it
     * true again.
     */
    private static boolean isShowRater = true;
    private UITextView inputSearch;
    private ImageButton btnSearch;
    private View layoutTopBar;
    private ViewPager theViewPager;
    /**
     * Holds the flag passed to setCurrentItem, but doFragmentListener then sets it true for any
     * page index below 5.
     */
    private boolean isScroll = false;
    private PermissionConfirmReceiver confirmReceiver;
    private MainFragmentListener mainFrgListener;
    private Map<String, Bundle> stringBundleMap = new HashMap<>();
    /**
     * Keyed by the caller's string, so registering again under the same key replaces the old
     * listener; this activity's own page tracker sits under TAG.
     */
    private Map<String, FragmentListener> frgListener = new HashMap<>();
    private Map<String, SearchListener> searchListeners = new HashMap<>();
    /**
     * Filled from the "onSearchKey" extra and may be null when the extra is absent; onResume
     * applies it and getSetSearchKey hands it out once.
     */
    private String searchKeyword = "";
    private ActionBarDrawerToggle toggle;
    private ResetRingtoneReceiver resetReceiver;
    /**
     * True while a ringtone reset waits for permission, so onResume and onRequestPermissionsResult
     * know to finish it.
     */
    private boolean isResetRingtone = false;
    /**
     * Set when the reset confirm dialog is opened from the drawer; PermissionConfirmReceiver acts
     * only while it is true.
     */
    private boolean isConfirm = false;
    /**
     * Set when onResume finds no network, so the next resume with a connection refetches the top
     * lists.
     */
    private boolean isOpenWifiSetting = false;

    /**
     * Returns null between onDestroy and the next creation.
     */
    public static MainActivity getInstance() {
        return instance;
    }

    public static void setIsShowRater(boolean isShowRater) {
        MainActivity.isShowRater = isShowRater;
    }

    /**
     * Builds the screen in a fixed order: ringtone defaults and open times are saved, background
     * work is started, views and listeners are wired, receivers are registered, then intent extras
     * from notifications are handled.
     */
    @Override
    public void afterOnCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        instance = this;
        // Must run before persistOpenDate: it saves the system defaults only while FirstOpenTime
        // is unset, and persistOpenDate sets it, so swapping the calls would never save them.
        this.persistDefaultRingtoneURI();
        this.persistOpenDate();
        // Ad SDK setup failures are ignored so the screen still opens.
        try {
            IronSource.init(this, getString(R.string.ironsrc_app_id), IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.BANNER);
            IntegrationHelper.validateIntegration(this);
        } catch (Exception e) {
        }

        // A null bundle means a fresh start; on recreation the fragment manager restores the
        // fragment itself, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            startFragment(MainFragment.class, null);
        }

        // Below Android M the notification service runs as a started service unless already
        // running; from M on a job is scheduled through Commons with 120 instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (!Commons.isMyServiceRunning(this, NotificationService.class)) {
                this.startService(new Intent(this, NotificationService.class));
            }
        } else {
            Commons.scheduleJob(getApplicationContext(), 120);
        }

        Typeface typeface = getFontHelve();
        // Called only for its effect; the returned player is discarded.
        RingtonePlayer.getInstance();

        Toolbar toolbar = this.findViewById(R.id.toolBar);
        this.setSupportActionBar(toolbar);


        DrawerLayout drawer = this.findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.app_name, R.string.app_name);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = this.findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
            navigationView.setItemIconTintList(null);
        }

        // waitProgressBar is inherited and is what showWaitProgressBar and hideWaitProgressBar
        // toggle.
        waitProgressBar = this.findViewById(R.id.progress_loading_home);
        btnSearch = findViewById(R.id.button_search_top);
        layoutTopBar = findViewById(R.id.layout_topbar);
        layoutTopBar.setVisibility(View.VISIBLE);
        inputSearch = findViewById(R.id.edt_search);
        inputSearch.setTypeface(typeface);
        // The search box stays hidden until the search page is opened through onClick or onResume.
        inputSearch.setVisibility(View.GONE);
        inputSearch.setEventListener(this.editListener);
        inputSearch.setThreshold(THRESHOLD);
        inputSearch.setAdapter(new SearchRingtoneAdapter(this));
        inputSearch.setLoadingIndicator(findViewById(R.id.pb_loading_indicator));
        // Picking a suggestion records its name as the adapter's last key, fills the box and runs
        // that search at once.
        inputSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Ringtone selected = (Ringtone) parent.getItemAtPosition(position);
                ((SearchRingtoneAdapter) parent.getAdapter()).setLastKeySearch(selected.getName());
                inputSearch.setText(selected.getName());
                doSearchListener(selected.getName());
            }
        });

        btnSearch.setOnClickListener(this);
        layoutTopBar.setOnClickListener(this);
        // Registered like any fragment listener, so each page change reaches it and getLastItem
        // and getCurrentListenerItem stay current.
        mainFrgListener = new MainFragmentListener();
        frgListener.put(TAG, mainFrgListener);

        // Both receivers are unregistered in onDestroy.
        resetReceiver = new ResetRingtoneReceiver();
        IntentFilter intentFilter = new IntentFilter(ResetRingtoneReceiver.ACTION);
        registerAppReceiver(resetReceiver, intentFilter);

        confirmReceiver = new PermissionConfirmReceiver();
        IntentFilter confirmFilter = new IntentFilter(PermissionConfirmReceiver.ACTION_CLOSE);
        registerAppReceiver(confirmReceiver, confirmFilter);

        MainApplication application = (MainApplication) getApplication();
        application.recordScreen(this.getClass().getSimpleName());
        // When opened from a notification, its id is recorded as sent and the launcher badge count
        // is cleared.
        String idLastSent = this.getIntent().getStringExtra("idLastSent");
        if (idLastSent != null && !idLastSent.isEmpty()) {
            AlarmNotification.addSentId(idLastSent);
            ShortcutBadger.removeCount(getApplicationContext());
        }

        // A non-empty openApp extra is opened through AppRater.openById.
        String openApp = this.getIntent().getStringExtra("openApp");
        if (openApp != null && openApp.length() > 0) {
            AppRater.openById(this, openApp);
        }

        // May leave searchKeyword null; onResume checks for null before using it.
        searchKeyword = this.getIntent().getStringExtra("onSearchKey");
        if (searchKeyword != null && !searchKeyword.isEmpty()) {
            application.recordEvent(MainActivity.this.getClass().getSimpleName(), "OpenFromNotify", searchKeyword, idLastSent);
        }

        // The instanceof check stops a recreated activity from wrapping the handler inside another
        // copy of itself.
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (!(currentHandler instanceof RingUncaughtExceptionHandler))
            Thread.setDefaultUncaughtExceptionHandler(new RingUncaughtExceptionHandler(currentHandler));


        InterstitialManager.getInstance().initInterstitialAd();
        GetOriginStorageManager.getInstance().startProcess();
        // The toolbar back arrow shown on the search page behaves exactly like the system back
        // key.
        findViewById(R.id.image_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Only broadcasts from this app reach the receivers: from Tiramisu on they are not
        // exported, before it a sender needs the app's signature permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter, getPackageName() + ".permission.APP_BROADCAST", null);
    }

    /**
     * FirstOpenTime is written only when missing or not positive, so it keeps the first launch;
     * LastOpenTime is updated on every creation. Errors are logged, not thrown.
     */
    private void persistOpenDate(){
        try{
            RingtonePreferences prefers = RingtonePreferences.getInstance();
            if(prefers.getLong("FirstOpenTime",0) <=0)
                prefers.putValue("FirstOpenTime",System.currentTimeMillis());

            prefers.putValue("LastOpenTime", System.currentTimeMillis());

        }catch(Exception ex){
            Commons.LOG(ex,"persistOpenDate error");
        }
    }

    /**
     * One-shot read: returns the pending keyword, possibly null, and replaces it with "" so later
     * onResume calls no longer reopen the search page.
     */
    public String getSetSearchKey() {
        String value = searchKeyword;
        searchKeyword = "";
        return value;
    }

    /**
     * Pauses playback whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        RingtonePlayer.getInstance().pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the static handle if another instance's onDestroy cleared it.
        if (instance == null)
            instance = this;

        // Finishes a reset left pending after the user returned from a permission screen; the flag
        // is cleared first so the reset is tried only once per resume, and it needs both
        // hasPermissions and write-settings access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isResetRingtone) {
            isResetRingtone = false;
            if (hasPermissions(getApplicationContext())) {
                if (Settings.System.canWrite(this))
                    resetRingtoneToDefault("defaultRingtoneURI", "defaultNotificationURI", "defaultAlarmURI");
                else
                    showToast(R.string.permission_denied, Toast.LENGTH_LONG);

            } else
                showToast(R.string.permission_denied, Toast.LENGTH_LONG);
        }


        // A keyword from a notification is put in the search box and the search page opened; it
        // stays set until getSetSearchKey clears it, so each resume repeats this.
        if (searchKeyword != null && !searchKeyword.isEmpty()) {
            setTextSearch(searchKeyword.trim(), false);
            setVisibilityEditText(View.VISIBLE);
            setCurrentItem(Commons.SearchFrag, false);
        }

        // When the network is back after a resume without one, a background thread clears the
        // request cache and refetches the top-new and top-download lists, keeping the network
        // calls off the UI thread.
        if (InternetChecker.isNetworkConnected(this)) {
            if (this.isOpenWifiSetting) {
                this.isOpenWifiSetting = false;
                new Thread() {
                    @Override
                    public void run() {
                        HttpGetService.clearCache();
                        HttpGetService.topnewRingtone();
                        HttpGetService.topdownRingtone();
                    }
                }.start();

            }

        } else {
            // The second isNetworkConnected overload is called with true when offline.
            this.isOpenWifiSetting = true;
            InternetChecker.isNetworkConnected(this, true);
        }
    }

    /**
     * Back works in priority order: stop playback, close an open drawer, clear a non-empty search,
     * show the exit dialog at the root list page, otherwise step to the previous page.
     */
    @Override
    public void onBackPressed() {
        RingtonePlayer.getInstance().reset();
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null && drawer.isDrawerOpen(Gravity.START))
            drawer.closeDrawer(Gravity.START);
        else {
            // Before a fragment hands in the ViewPager, the list page is assumed.
            int currentItem = this.theViewPager != null ? this.theViewPager.getCurrentItem() : Commons.ListRingtoneFrag;
            if (currentItem == Commons.SearchFrag && inputSearch.getText() != null && !inputSearch.getText().toString().isEmpty()) {
                setTextSearch("", false);
                doSearchListener("");
            } else if (getSupportFragmentManager().getBackStackEntryCount() <= 1 && currentItem == Commons.ListRingtoneFrag) {
                // With the flag already false, back on the root list page does nothing, so the
                // exit dialog cannot stack.
                if (isShowRater) {
                    isShowRater = false;
                    this.processExitDialog();
                }
            } else {
                // Example: moving from page A to page B leaves last A and current B, so back goes
                // to A; from the search page, or when last equals current, back goes to the list
                // page.
                if (this.theViewPager != null) {
                    if (currentItem != Commons.SearchFrag && getLastItem() != currentItem)
                        setCurrentItem(getLastItem(), false);
                    else
                        setCurrentItem(Commons.ListRingtoneFrag, false);
                }
            }
        }
    }

    public boolean isScroll() {
        return isScroll;
    }

    /**
     * Needs theViewPager set through setViewPagerMain. Leaving the search page restores the drawer
     * icon and hides the back arrow that onClick shows.
     */
    public void setCurrentItem(int item, boolean isScroll) {
        if (item != Commons.SearchFrag) {
            toggle.setDrawerIndicatorEnabled(true);
            findViewById(R.id.image_back).setVisibility(View.GONE);
        }

        // doFragmentListener below may overwrite this flag again: setCurrentItem(3, false) ends
        // with isScroll true.
        this.isScroll = isScroll;
        this.theViewPager.setCurrentItem(item);
        doFragmentListener(item);
    }

    /**
     * The page shown before the latest setCurrentItem call, as recorded by MainFragmentListener.
     */
    public int getLastItem() {
        return mainFrgListener.getLastIndex();
    }
    public int getCurrentListenerItem(){
        return mainFrgListener.getCurrentIndex();
    }

    public void putListBundle(String key, Bundle bundle) {
        stringBundleMap.put(key, bundle);
    }


    /**
     * Clears shared state before leaving: the rater flag for the next launch, FirstOpen so
     * processExitDialog takes its later-session branch, caches and the player.
     */
    @Override
    public void finish() {
        try {
            isShowRater = true;
            RingtonePreferences.getInstance().putBoolean("FirstOpen", false);
            Commons.destroyData();
            HttpRequest.cleanCache();
            RingtonePlayer.getInstance().destroy();
            // A stored supportOpenWeb value is opened only if, after trimming, it starts with
            // "http" or "com.".
            String supWeb = RingtonePreferences.getInstance().getString("supportOpenWeb");
            if (supWeb != null && (supWeb.trim().startsWith("http") || supWeb.trim().startsWith("com."))) {
                AppRater.openById(this, supWeb);
            }
            InterstitialManager.getInstance().removeInterstitialAd();
            GetOriginStorageManager.getInstance().cancelProcess();

        } catch (Exception e) {
            Commons.LOG(e);
        } finally {
            // Runs in finally so the activity closes even when cleanup throws.
            super.finish();
        }
    }

    /**
     * Cancels the storage process and unregisters both receivers registered in afterOnCreate
     * before the static handle is cleared.
     */
    @Override
    protected void onDestroy() {
        try {
            GetOriginStorageManager.getInstance().cancelProcess();
            this.unregisterReceiver(resetReceiver);
            this.unregisterReceiver(confirmReceiver);
            super.onDestroy();
            instance = null;
        } catch (Exception e) {
            Commons.LOG(e);
        }
    }

    /**
     * Builds the rater model from the shared preferences and URL builder, then picks the exit UI:
     * while FirstOpen is true (until finish first writes false) the AppRater exit popup is shown
     * with the wait spinner.
     */
    private void processExitDialog() {
        RingtonePreferences prefs = RingtonePreferences.getInstance();
        RaterModel model = RaterModel.newRaterModel()
                .context(this)
                .moreAppUrl(URLBuilder.getInstance().moreApps().url())
                .requestAppUrl(URLBuilder.getInstance().clickAdvertis("%s").url())
                .sharedPreferences(prefs.getSharedPreferences())
                .storeData(URLBuilder.getInstance().getStorage());

        if (prefs.getBoolean("FirstOpen", true)) {
            showWaitProgressBar();
            AppRater.newAppRate(model)
                    .showPopupExit();
        } else {
            // In later sessions dontshowagain, which defaults to true and which the drawer's vote
            // item sets, opens DialogExitActivity instead of the popup.
            if (prefs.getBoolean("dontshowagain", true))
                startActivity(new Intent(this, DialogExitActivity.class));
            else {
                showWaitProgressBar();
                AppRater.newAppRate(model)
                        .showPopupExit();
            }
        }
    }

    /**
     * CLOSE_WAIT intents sent through this activity never leave it: they hide the wait spinner and
     * set isShowRater from the "showRater" extra, which defaults to false. Every other intent is
     * broadcast normally.
     */
    @Override
    public void sendBroadcast(Intent intent) {
        if (PermissionConfirmReceiver.ACTION_CLOSE_WAIT.equals(intent.getAction())) {
            hideWaitProgressBar();
            isShowRater = intent.getBooleanExtra("showRater", false);
        } else
            super.sendBroadcast(intent);
    }

    /**
     * The search button and top bar share this handler: on the search page they run the typed
     * search, elsewhere they open the search page with an empty query. Both paths swap the drawer
     * icon for the back arrow.
     */
    @Override
    public void onClick(View v) {
        if (v == btnSearch || v == layoutTopBar) {
            RingtonePlayer.getInstance().reset();
            // Without a ViewPager the list page is assumed, so the search page is opened.
            int currentItem = this.theViewPager != null ? this.theViewPager.getCurrentItem() : Commons.ListRingtoneFrag;
            if (currentItem == Commons.SearchFrag) {
                doSearchListener(inputSearch.getText().toString());
                inputSearch.dismissDropDown();
            } else {
                setVisibilityEditText(View.VISIBLE);
                setCurrentItem(Commons.SearchFrag, false);
                setTextSearch("", false);
                doSearchListener("");
            }
            toggle.setDrawerIndicatorEnabled(false);
            findViewById(R.id.image_back).setVisibility(View.VISIBLE);
        }
    }

    public void setViewPagerMain(ViewPager viewpager) {
        this.theViewPager = viewpager;
    }

    /**
     * Unless keepDropDown is true, the value is also saved as the adapter's last key before the
     * box text changes.
     */
    public void setTextSearch(String value, boolean keepDropDown) {
        if (!keepDropDown)
            ((SearchRingtoneAdapter) inputSearch.getAdapter()).setLastKeySearch(value);

        inputSearch.setText(value);
    }

    /**
     * Showing the box focuses it and asks for the soft keyboard; any other state hides the
     * keyboard.
     */
    public void setVisibilityEditText(int state) {
        inputSearch.setVisibility(state);
        if (state == View.VISIBLE) {
            inputSearch.requestFocus();
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(inputSearch, InputMethodManager.SHOW_IMPLICIT);
        } else
            hideInputSearch();
    }

    /**
     * Whatever state the top bar gets, the search box is hidden.
     */
    public void setVisibilityViewTopBar(int state) {
        layoutTopBar.setVisibility(state);
        setVisibilityEditText(View.GONE);
    }

    /**
     * Listeners are called in HashMap order, which is not registration order.
     */
    public void doFragmentListener(Integer index) {
        for (FragmentListener fm : frgListener.values()) {
            fm.onListener(index);
        }
        if (index < 5)
            isScroll = true;
    }

    public void setFragmentListener(String key, FragmentListener listener) {
        frgListener.put(key, listener);
    }

    public void setSearchListener(String key, SearchListener listener) {
        searchListeners.put(key, listener);
    }

    public void hideInputSearch() {
        inputSearch.requestFocus();
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputSearch.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Text must not be null. A non-empty query hides the keyboard; an empty one resets the results
     * in every listener.
     */
    public void doSearchListener(String text) {
        if (text.length() >= 0) {
            if (text.length() > 0)
                hideInputSearch();

            // A failure in one listener is logged and the rest still get the text.
            for (SearchListener listener : searchListeners.values()) {
                try {
                    listener.doSearch(text);
                } catch (Exception e) {
                    Commons.LOG(e, TAG);
                }
            }
        }
    }

    /**
     * The event's type field carries the box's current text, not a type name.
     */
    private EventListener<KeyEvent> editListener = new EventListener<KeyEvent>() {
        @Override
        public void onEvent(Event<KeyEvent> event) {
            KeyEvent key = event.getSource();
            int action = key.getAction();
            String text = event.getEventType();
            int code = key.getKeyCode();
            // Deleting with at most one character left runs an empty search, which resets the
            // results.
            if (action == EditorInfo.IME_ACTION_SEARCH || action == EditorInfo.IME_ACTION_DONE
                    || action == EditorInfo.IME_ACTION_GO || code == KeyEvent.KEYCODE_ENTER
                    || (code == KeyEvent.KEYCODE_DEL && text.length() <= 1)) {
                // A delete key always searches for "", whatever text is left.
                text = code == KeyEvent.KEYCODE_DEL ? "" : text;
                doSearchListener(text);
                inputSearch.dismissDropDown();
            } else
                autoSuggestion(text);
        }
    };

    /**
     * The drawer closes after every item, and returning false leaves the item unselected. The
     * reset item only sets isConfirm and opens the confirm dialog; the answer arrives through
     * PermissionConfirmReceiver.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.privacy_policy) {
            // Handle the privacy policy request
            AppRater.openById(MainActivity.this, "https://privacy.example/policy/");
        } else if (id == R.id.vote_app) {
            // Handle the voted request
            RingtonePreferences.getInstance().putBoolean("dontshowagain", true);
            this.getMainApplication().recordEvent("Give5Stars", "LeftMenu", "1");
            AppRater.openById(MainActivity.this, this.getPackageName());
        } else if (id == R.id.request_ringtone) {
            //Handle the request ringtone from user
            this.getMainApplication().recordEvent("RequestNewRingtone", "LeftMenu", "1");
            startActivity(new Intent(getApplicationContext(), RequestRingtoneActivity.class));
        } else if (id == R.id.reset_ringtone) {
            //Handle the reset ringtone
            isConfirm = true;
            startActivity(new Intent(this, DialogConfirmResetRingtone.class));
        } else if (id == R.id.email) {
            //Handle the support email
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The recipient comes from the item title: trimming happens before "Email:" is
            // removed, so a space after the colon stays in the address.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{menuItem.getTitle().toString().trim().replace("Email:", "")});
            intent.putExtra(Intent.EXTRA_SUBJECT, "Send request via email");
            intent.putExtra(Intent.EXTRA_TEXT, "Hello, ");

            try {
                startActivity(Intent.createChooser(intent, "Send mail..."));

            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            }
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return false;
    }

    protected void autoSuggestion(String text) {
        //not-thing manages in here
        Commons.LOG(TAG, "Editer autoSuggestion.... ");
    }

    /**
     * Only before the first open time is saved does this record the user's current ringtone,
     * notification and alarm defaults, under the keys resetRingtoneToDefault reads; a null URI is
     * skipped and the reset then uses the system default.
     */
    private void persistDefaultRingtoneURI() {
        try {
            RingtonePreferences prefer = RingtonePreferences.getInstance();
            if (prefer.getLong("FirstOpenTime", 0) <= 0) {
                Uri uri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
                if (uri != null)
                    prefer.putValue("defaultRingtoneURI", uri.toString());

                uri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
                if (uri != null)
                    prefer.putValue("defaultNotificationURI", uri.toString());

                uri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_ALARM);
                if (uri != null)
                    prefer.putValue("defaultAlarmURI", uri.toString());
            }
        } catch (Exception ex) {
            Commons.LOG(ex);
        }
    }

    /**
     * Only the first grant result is checked. After a grant with a reset pending, write-settings
     * access decides; without it the pending flag is dropped.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // REQUEST_PERMISSION_READ_WRITE is the code this reset path handles. An empty result array
        // is treated as granted.
        if (requestCode == REQUEST_PERMISSION_READ_WRITE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED)
                showToast(R.string.permission_denied, Toast.LENGTH_LONG);
            else if (isResetRingtone) {
                if (Settings.System.canWrite(this))
                    resetRingtoneToDefault("defaultRingtoneURI", "defaultNotificationURI", "defaultAlarmURI");
                else {
                    isResetRingtone = false;
                    showToast(R.string.permission_denied, Toast.LENGTH_LONG);
                }
            }
        }
    }

    /**
     * Sets the pending flag first; when showPermissionConfirm returns true it stops with the flag
     * still set, so onResume or onRequestPermissionsResult can call it again later.
     */
    private void resetRingtoneToDefault(String... types) {
        isResetRingtone = true;
        if (showPermissionConfirm())
            return;
        isResetRingtone = false;
        // Each key picks its sound type and system fallback; ringtone is the default branch.
        // Example: "defaultAlarmURI" with nothing stored sets TYPE_ALARM to
        // DEFAULT_ALARM_ALERT_URI.
        for (String type : types) {
            try {
                Uri ringtoneUri = Settings.System.DEFAULT_RINGTONE_URI;
                int ringType = RingtoneManager.TYPE_RINGTONE;
                if (type.equals("defaultNotificationURI")) {
                    ringType = RingtoneManager.TYPE_NOTIFICATION;
                    ringtoneUri = Settings.System.DEFAULT_NOTIFICATION_URI;
                } else if (type.equals("defaultAlarmURI")) {
                    ringType = RingtoneManager.TYPE_ALARM;
                    ringtoneUri = Settings.System.DEFAULT_ALARM_ALERT_URI;
                }

                // A non-empty saved URI replaces the system fallback.
                String uri = RingtonePreferences.getInstance().getString(type, "");
                if (!TextUtils.isEmpty(uri))
                    ringtoneUri = Uri.parse(uri);

                RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), ringType, ringtoneUri);
                this.getMainApplication().recordEvent("ResetRingtone", "LeftMenu", "1");
            } catch (Exception e) {
                Commons.LOG(e);
                // A SecurityException stops the loop and skips the success toast; other errors are
                // logged and the next type is still tried.
                if (e instanceof SecurityException) {
                    showToast(R.string.permission_denied, Toast.LENGTH_LONG);
                    return;
                }
            }
        }

        // Shown whenever no SecurityException occurred, even if some types failed with other
        // errors.
        showToast(R.string.reset_ringtone_success, Toast.LENGTH_LONG);
    }

    /**
     * Posts to the UI thread, so receivers and callbacks on other threads can call it.
     */
    private void showToast(final int toast, final int size) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(MainActivity.this.getApplicationContext(), toast, size).show();
                } catch (Exception e) {
                    Commons.LOG(e, this.getClass().getSimpleName() + ".showToast() had an error");
                }
            }
        });
    }


    /**
     * Handles the confirm dialog's answer; CLOSE_WAIT is not registered here and is handled by the
     * sendBroadcast override.
     */
    private class PermissionConfirmReceiver extends BroadcastReceiver {
        public static final String ACTION_CLOSE = "CloseDetailActivity";
        public static final String ACTION_CLOSE_WAIT = "CLOSE_WAIT";

        @Override
        public void onReceive(Context context, Intent intent) {
            String from = intent.getStringExtra("SendFrom");
            // Acts only when a dialog was opened from the drawer and SendFrom matches "Dialog" in
            // any case; clearing isConfirm allows one answer per opened dialog.
            if (isConfirm && "Dialog".equalsIgnoreCase(from)) {
                isConfirm = false;
                Boolean isApproved = intent.getBooleanExtra("isApproved", false);
                if (isApproved)
                    checkPermission();
                 else
                    showToast(R.string.permission_denied, Toast.LENGTH_LONG);

            }
        }
    }

    /**
     * Two-step page history: each change moves the current index into last. Example: starting 0/0,
     * onListener(2) gives last 0, current 2; then onListener(1) gives last 2, current 1.
     */
    private class MainFragmentListener implements FragmentListener {

        private int lastIndex = 0;
        private int currentIndex = 0;

        @Override
        public void onListener(Integer item) {
            this.lastIndex = this.currentIndex;
            this.currentIndex = item;
        }

        public int getCurrentIndex() {
            return this.currentIndex;
        }

        public int getLastIndex() {
            return this.lastIndex;
        }
    }

    /**
     * An approved confirmation resets all three sound types; a missing extra counts as not
     * approved and does nothing.
     */
    private class ResetRingtoneReceiver extends BroadcastReceiver {
        public static final String ACTION = "RESET_CONFIRM";

        @Override
        public void onReceive(Context context, Intent intent) {

            Boolean isApproved = intent.getBooleanExtra("isApproved", false);
            if (isApproved)
                resetRingtoneToDefault("defaultRingtoneURI", "defaultNotificationURI", "defaultAlarmURI");
        }
    }
}
