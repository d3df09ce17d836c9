/*
 * Starts the app through Device once the config has arrived and checks the home screen it lands
 * on: the action bar, the drawer, a visible top bar, a pager whose page count matches the icon
 * indicator's children, and the ringtone list filled from the stub server's answers.
 */
package com.dorrorix.kpop.ringtones;

import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import com.dorrorix.kpop.ringtones.model.Ringtone;
import com.dorrorix.kpop.ringtones.ui.IconPageIndicator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.StubServerRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The launcher intent opens the splash, which opens the home screen.
 */
@RunWith(StubServerRunner.class)
public class LaunchTest {

    /**
     * Resets the process-wide default uncaught-exception handler after each test, so nothing
     * installed there during an app run carries into the next test in the same JVM.
     */
    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void launcherOpensHomeScreenWithItsList() {
        // The config is awaited before the app starts, and the list and pager checks below depend
        // on it.
        assertTrue(Device.waitForConfig());
        MainActivity main = Device.startApp();

        assertNotNull(main.getSupportActionBar());
        assertNotNull((DrawerLayout) main.findViewById(R.id.drawer_layout));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_topbar).getVisibility());
        ViewPager pager = main.findViewById(R.id.pager);
        // Four pages and four indicator children: one icon for each page.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, ((IconPageIndicator) main.findViewById(R.id.iconIndicator)).getChildCount());

        // The country service answers KR: the home list is KR's default online ringtones.
        ListView list = main.findViewById(R.id.listview_ringtone);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Love Signal", ((Ringtone) list.getAdapter().getItem(0)).getName());
    }
}
