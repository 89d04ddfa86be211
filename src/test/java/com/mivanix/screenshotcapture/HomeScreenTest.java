/*
 * Drives the start screen under Robolectric: each test builds the activity through launch, clicks
 * its views or drawer items, then checks the button label, the serviceRunning flag in the
 * ScreenCapture preferences, toasts, and the intents and service calls the shadows record.
 * Starting capture needs a fixed order, which the helpers follow: the overlay settings request
 * when drawing over apps is not granted, then the consent request, whose answer the test feeds
 * back with receiveResult. serviceToBind must run before consent is answered so that the
 * activity's bindService is handed that service's binder. Posted work on the main looper runs only
 * as idle advances its clock, so each step is followed by an idle.
 */
package com.mivanix.screenshotcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.mivanix.screenshotcapture.activities.Service_App_Activity;
import com.mivanix.screenshotcapture.activities.Start_Application_Activity;
import com.mivanix.screenshotcapture.views.Creat_Image_Folder;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * The application under test, cast to its own class so tests can read the result code and
     * intent it keeps from the consent answer.
     */
    private final Click_Btn_And_Screenshort_Img app = (Click_Btn_And_Screenshort_Img) RuntimeEnvironment.getApplication();
    private ActivityController<Start_Application_Activity> controller;
    private Start_Application_Activity home;

    /**
     * Advances the main looper's clock by millis, running the tasks due within that span; static
     * so SettingsScreenTest uses it too.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * setup creates, starts and resumes the activity; the one-second idle lets work posted or
     * delayed by those callbacks run before a test looks at views.
     */
    private void launch() {
        controller = Robolectric.buildActivity(Start_Application_Activity.class).setup();
        home = controller.get();
        idle(1000);
    }

    /**
     * The start/stop label, which the tests expect to read "Start" or "Stop".
     */
    private String buttonText() {
        return ((TextView) home.findViewById(R.id.on_name_screenshort)).getText().toString();
    }

    /**
     * The flag the activity stores in the ScreenCapture preferences; false when it was never
     * written.
     */
    private boolean storedRunning() {
        return app.getSharedPreferences("ScreenCapture", Context.MODE_PRIVATE).getBoolean("serviceRunning", false);
    }

    /** The next screen this activity asked for, past the storage permission request (code 0). */
    private IntentForResult nextForResult() {
        // Each call pops one recorded request, so the loop drops every code-0 request and returns
        // the first other one, or null once nothing is left.
        IntentForResult next;
        do {
            next = shadowOf(home).getNextStartedActivityForResult();
        } while (next != null && next.requestCode == 0);
        return next;
    }

    /**
     * The half-second idle lets the click's posted work finish before the next check.
     */
    private void clickStartStop() {
        home.findViewById(R.id.img_btn_start_stop).performClick();
        idle(500);
    }

    /** The system's part in binding: the service created, its binder handed to bindService. */
    private Screenshort_Img_Setting_App serviceToBind() {
        // The service is created directly and its binder registered for that component, so a later
        // bindService from the activity connects to this instance.
        Screenshort_Img_Setting_App service = Robolectric.buildService(Screenshort_Img_Setting_App.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, Screenshort_Img_Setting_App.class), service.onBind(null));
        return service;
    }

    /** Start with the overlay already granted: consent is asked at once; the system answers it. */
    private Screenshort_Img_Setting_App startCapture(int resultCode, Intent data) {
        // With overlays allowed the overlay step is skipped and the click goes straight to the
        // consent request.
        ShadowSettings.setCanDrawOverlays(true);
        Screenshort_Img_Setting_App service = serviceToBind();
        clickStartStop();
        IntentForResult consent = nextForResult();
        assertEquals(100, consent.requestCode);
        // resultCode and data decide whether capture starts, as the failing-consent test shows
        // with a cancel and with null data.
        shadowOf(home).receiveResult(consent.intent, resultCode, data);
        idle(100);
        return service;
    }

    private Intent nextStarted() {
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void opensWithStartButtonToolbarDrawerAndBanner() {
        launch();

        assertEquals("Start", buttonText());
        assertTrue(home.findViewById(R.id.img_btn_start_stop).isShown());
        Toolbar toolbar = home.findViewById(R.id.screen_tolbar);
        assertEquals(toolbar.getTitle(), home.getSupportActionBar().getTitle());
        DrawerLayout drawer = home.findViewById(R.id.navigation_open);
        NavigationView navigation = home.findViewById(R.id.navigation_screen);
        assertEquals(5, navigation.getMenu().size());
        assertFalse(drawer.isDrawerOpen(navigation));
        assertEquals(1, ((ViewGroup) home.findViewById(R.id.relative_ads_list_type)).getChildCount());
    }

    @Test
    public void offlineHasNoBanner() {
        // With no active network the screen counts as offline, so no child is added to the banner
        // container.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        launch();
        assertEquals(0, ((ViewGroup) home.findViewById(R.id.relative_ads_list_type)).getChildCount());
    }

    @Test
    public void startAsksOverlayThenConsentThenStartsAndBindsTheService() {
        // Overlay not granted: the first click must ask for it with request code 1234 and the
        // system's overlay settings action.
        ShadowSettings.setCanDrawOverlays(false);
        launch();
        clickStartStop();
        IntentForResult overlay = nextForResult();
        assertEquals(1234, overlay.requestCode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());

        // Overlays granted and the service prepared before the overlay result arrives, so the
        // activity goes on to consent and later binds to this instance.
        ShadowSettings.setCanDrawOverlays(true);
        Screenshort_Img_Setting_App service = serviceToBind();
        shadowOf(home).receiveResult(overlay.intent, Activity.RESULT_OK, null);
        idle(1000);
        IntentForResult consent = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(100, consent.requestCode);

        // assertSame below requires the application to keep this very intent, not a copy.
        Intent data = new FakeMediaProjection().consent();
        shadowOf(home).receiveResult(consent.intent, Activity.RESULT_OK, data);
        idle(100);

        // An accepted consent stores the flag, flips the label, shows a toast with the custom
        // layout, keeps the result on the application, starts and binds the service once, and sets
        // the activity as the service's callback.
        assertTrue(storedRunning());
        assertEquals("Stop", buttonText());
        assertEquals(R.id.custom_linear, ShadowToast.getLatestToast().getView().getId());
        assertEquals(Activity.RESULT_OK, app.getResultCode());
        assertSame(data, app.getIntent());
        assertEquals(Screenshort_Img_Setting_App.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertSame(home, ReflectionHelpers.getField(service, "callback"));
    }

    @Test
    public void overlayRefusedAsksNoConsent() {
        // A cancelled overlay result must end the flow: no further request, only a toast asking
        // for the permission.
        ShadowSettings.setCanDrawOverlays(false);
        launch();
        clickStartStop();
        shadowOf(home).receiveResult(nextForResult().intent, Activity.RESULT_CANCELED, null);
        idle(1000);
        assertNull(nextForResult());
        assertEquals("Please accept overlay permission", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void consentRefusedOrWithoutDataLeavesItStopped() {
        // Two failing answers on one screen, a cancelled consent and then an OK with null data;
        // neither may flip the label or the flag, and no service start is recorded by the end.
        launch();
        startCapture(Activity.RESULT_CANCELED, null);
        assertEquals("Start", buttonText());
        assertFalse(storedRunning());

        startCapture(Activity.RESULT_OK, null);
        assertEquals("Start", buttonText());
        assertFalse(storedRunning());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void stopUnbindsAndStopsTheService() {
        // After a successful start, a second click must undo it: Start label, flag cleared, one
        // connection unbound and one stop recorded for the service.
        launch();
        startCapture(Activity.RESULT_OK, new FakeMediaProjection().consent());
        assertEquals("Stop", buttonText());

        clickStartStop();

        assertEquals("Start", buttonText());
        assertFalse(storedRunning());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(Screenshort_Img_Setting_App.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void servicesButtonOpensSettingsOnlineAndOffline() {
        launch();
        home.findViewById(R.id.servises_img_btna).performClick();
        idle(500);
        assertEquals(Service_App_Activity.class.getName(), nextStarted().getComponent().getClassName());

        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        home.findViewById(R.id.servises_img_btna).performClick();
        idle(500);
        assertEquals(Service_App_Activity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void editButtonOpensGallery() {
        launch();
        home.findViewById(R.id.adting_img_btn_display).performClick();
        idle(500);
        assertEquals(Creat_Image_Folder.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * Opens the drawer without animation, fires the item as a tap would, then runs 60 frames of 16
     * ms so the closing slide can finish before the drawer is checked closed; returns the intent
     * that item started.
     */
    private Intent pickFromDrawer(int item) {
        DrawerLayout drawer = home.findViewById(R.id.navigation_open);
        drawer.openDrawer(Gravity.START, false);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        ((NavigationView) home.findViewById(R.id.navigation_screen)).getMenu().performIdentifierAction(item, 0);
        for (int frame = 0; frame < 60; frame++) {
            drawer.computeScroll(); // what each drawn frame does while the drawer slides
            idle(16);
        }
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        return nextStarted();
    }

    @Test
    public void drawerItemsOpenTheirScreensAndCloseTheDrawer() {
        launch();
        assertEquals(Service_App_Activity.class.getName(), pickFromDrawer(R.id.navigation_servises).getComponent().getClassName());
        assertEquals(Creat_Image_Folder.class.getName(), pickFromDrawer(R.id.navigation_adting).getComponent().getClassName());
        Intent rate = pickFromDrawer(R.id.navigation_star);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.mivanix.screenshotcapture", rate.getDataString());
        Intent share = pickFromDrawer(R.id.navigation_uplode);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.mivanix.screenshotcapture"));
        Intent close = pickFromDrawer(R.id.navigation_close);
        assertTrue(close.hasCategory(Intent.CATEGORY_HOME));

        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(Service_App_Activity.class.getName(), pickFromDrawer(R.id.navigation_servises).getComponent().getClassName());
    }

    @Test
    public void resumeFollowsTheRealServiceState() {
        launch();
        // The entry the activity finds when it asks ActivityManager for running services.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, Screenshort_Img_Setting_App.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        SharedPreferences.Editor editor = app.getSharedPreferences("ScreenCapture", Context.MODE_PRIVATE).edit();

        editor.putBoolean("serviceRunning", false).commit();
        controller.pause().resume();
        assertEquals("Stop", buttonText());
        assertTrue(storedRunning());

        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.emptyList());
        controller.pause().resume();
        assertEquals("Start", buttonText());
        assertFalse(storedRunning());
    }
}
