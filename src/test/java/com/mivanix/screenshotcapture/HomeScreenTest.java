package com.mivanix.screenshotcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.mivanix.screenshotcapture.activities.Start_Application_Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void opensWithStartButtonToolbarAndDrawer() {
        Start_Application_Activity home = Robolectric.buildActivity(Start_Application_Activity.class).setup().get();

        assertEquals("Start", ((TextView) home.findViewById(R.id.on_name_screenshort)).getText().toString());
        assertTrue(home.findViewById(R.id.img_btn_start_stop).isShown());
        Toolbar toolbar = home.findViewById(R.id.screen_tolbar);
        assertEquals(toolbar.getTitle(), home.getSupportActionBar().getTitle());
        DrawerLayout drawer = home.findViewById(R.id.navigation_open);
        NavigationView navigation = home.findViewById(R.id.navigation_screen);
        assertEquals(5, navigation.getMenu().size());
        assertFalse(drawer.isDrawerOpen(navigation));
        assertTrue(navigation.getParent() == drawer);
    }
}
