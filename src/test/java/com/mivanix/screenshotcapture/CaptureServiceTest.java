/*
 * The capture service is started with the consent already stored on the Application. Each test
 * drives one trigger: an icon tap, an outside double tap, shake, flip, wave, the notification
 * action or a drag. It then checks the result through the fake token's start and stop counts, the
 * newest PNG in the capture folder, or the service's private views read by reflection. setUp
 * registers the sensors and the consent before startService creates the service. Preferences are
 * mostly written before startService. captureShows has to come after the trigger, because it draws
 * the screen into the service's reader and only then looks for the saved file.
 */
package com.mivanix.screenshotcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.compat.Compatibility;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.ImageReader;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.mivanix.screenshotcapture.activities.Start_Application_Activity;
import com.mivanix.screenshotcapture.views.Display_Imgview_Create;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * The capture service under Robolectric, which plays the device: the capture consent's token, the
 * screen mirrored into the capture surface (NATIVE graphics), sensor events and touches. The app's
 * package is instrumented so that its System.currentTimeMillis, which the tap rules read, follows
 * Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowImageReaderLatestFix.class, instrumentedPackages = "com.mivanix.screenshotcapture")
public class CaptureServiceTest {

    /**
     * The Application Robolectric built for the app, cast so the consent can be set on it the way
     * the home screen does.
     */
    private final Click_Btn_And_Screenshort_Img app = (Click_Btn_And_Screenshort_Img) RuntimeEnvironment.getApplication();
    /**
     * A new token for each test instance. Its started count is the number of projections the
     * service began, and so the number of captures attempted.
     */
    private final FakeMediaProjection token = new FakeMediaProjection();
    /**
     * Set by startService. Tests call destroy() on it to end the service as the system would.
     */
    private ServiceController<Screenshort_Img_Setting_App> controller;
    private Screenshort_Img_Setting_App service;
    private Sensor accelerometer, proximity;

    /**
     * Runs before every test, ahead of any startService call, so the service finds the sensors and
     * the consent already in place.
     */
    @Before
    public void setUp() {
        // compat change 269849258 (callback before createVirtualDisplay) applies from target 34 only
        Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
            @Override
            public boolean isChangeEnabled(long changeId) {
                // Every other change id reports as enabled.
                return changeId != 269849258L;
            }
        });
        // Every media source reports a 500 ms duration and no preparation delay, so the shutter
        // player can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        SensorManager sensors = app.getSystemService(SensorManager.class);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // Registered on the shadow SensorManager, so the service can attach listeners to them and
        // sense() can deliver events.
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(proximity);
        // RESULT_OK plus the data intent carrying the token's binder, the two values the service
        // reads back from the Application for each capture.
        app.setResultCode(Activity.RESULT_OK);
        app.setIntent(token.consent());
    }

    @After
    public void tearDown() {
        // Removes the delegate so the next test starts from the default compat behaviour.
        Compatibility.clearBehaviorChangeDelegate();
    }

    private void startService() {
        // Only onCreate runs here. The 200 ms idle lets the first periodic settings pass add the
        // service's windows.
        controller = Robolectric.buildService(Screenshort_Img_Setting_App.class).create();
        service = controller.get();
        HomeScreenTest.idle(200);
    }

    private View icon() {
        // Reads a private field by name, so renaming that field in the service breaks these
        // lookups.
        return ReflectionHelpers.getField(service, "floatingIcon");
    }

    private void touch(View view, int action, float x, float y) {
        // Down time and event time are both the current uptime; x and y are in the view's
        // coordinates.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Once dispatched, the event goes back to MotionEvent's pool.
        event.recycle();
    }

    private void tapIcon() {
        // Down and up at one point with no move in between reads as a tap, not a drag.
        touch(icon(), MotionEvent.ACTION_DOWN, 5, 5);
        touch(icon(), MotionEvent.ACTION_UP, 5, 5);
        // Robolectric sizes a view animation against its parent cast to View, which fails for a
        // window's root (its parent is the ViewRootImpl): size the press animation here.
        icon().getAnimation().initialize(icon().getWidth(), icon().getHeight(), icon().getWidth(), icon().getHeight());
    }

    /** The screen as the compositor mirrors it into the capture surface. */
    private void mirrorScreen(int color) {
        // The reader's surface stands in for the virtual display's output, so whatever is drawn on
        // it is what the service captures.
        ImageReader reader = ReflectionHelpers.getField(service, "imageReader");
        Surface surface = reader.getSurface();
        // A hardware canvas, which NATIVE graphics mode can render.
        Canvas canvas = surface.lockHardwareCanvas();
        canvas.drawColor(color);
        surface.unlockCanvasAndPost(canvas);
        // Gives the reader's image callback time to fire and the file to be written.
        HomeScreenTest.idle(50);
    }

    private File[] captures() {
        File[] files = new File(Environment.getExternalStorageDirectory(), "Screenshot Capture").listFiles();
        // listFiles returns null when the folder does not exist yet. An empty array lets callers
        // loop and count without a check.
        return files == null ? new File[0] : files;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** The capture surface gets the screen; the saved file is the newest one. */
    private File captureShows(int color) throws Exception {
        mirrorScreen(color);
        File newest = null;
        for (File file : captures()) {
            // With >=, the last listed file wins a tie in modification time.
            if (newest == null || file.lastModified() >= newest.lastModified()) {
                newest = file;
            }
        }
        assertNotNull("nothing saved", newest);
        byte[] bytes = Files.readAllBytes(newest.toPath());
        // One pixel is enough because the whole screen was drawn in a single colour. A tolerance
        // of under 8 per channel accepts, for example, a red of 251 for 255.
        int pixel = BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getPixel(10, 10);
        // the colour within a step or two
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - Color.red(color)) < 8
                && Math.abs(Color.green(pixel) - Color.green(color)) < 8 && Math.abs(Color.blue(pixel) - Color.blue(color)) < 8);
        return newest;
    }

    private void sense(Sensor sensor, float... values) {
        // Stamps the event with the current elapsed realtime and passes it to the listeners
        // registered on that sensor.
        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), sensor);
    }

    private List<View> windows() {
        // The views the service has added through WindowManager and not removed, in the order they
        // were added.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    @Test
    public void addsItsWindowsAndAppliesTheSettingsEvery200Ms() {
        startService();
        // Three windows. The drag test finds the icon's window at index 1.
        assertEquals(3, windows().size());
        View touchZone = ReflectionHelpers.getField(service, "touchZone");
        assertEquals(View.VISIBLE, icon().getVisibility());
        assertEquals(View.GONE, touchZone.getVisibility());
        // With notification_capture off, the foreground notification has no actions.
        assertNull(shadowOf(service).getLastForegroundNotification().actions);

        // Only the preferences are written. The change shows after the next 200 ms pass.
        prefs().edit().putBoolean("floating_button", false).putBoolean("double_tap", true)
                .putBoolean("shake", true).putBoolean("wave", true).putBoolean("notification_capture", true).commit();
        HomeScreenTest.idle(200);
        assertEquals(View.GONE, icon().getVisibility());
        assertEquals(View.VISIBLE, touchZone.getVisibility());
        // Shake on means the service listens to the accelerometer.
        assertTrue(shadowOf(app.getSystemService(SensorManager.class)).hasListener(service, accelerometer));
        assertEquals("capture", shadowOf(service).getLastForegroundNotification().actions[0].title);

        prefs().edit().putBoolean("floating_button", true).putInt("seek_prog", 120)
                .putBoolean("shake", false).putBoolean("wave", false).commit();
        HomeScreenTest.idle(200);
        assertEquals(View.VISIBLE, icon().getVisibility());
        // A seek_prog of 120 gives the icon's inner layout a width of 60.
        assertEquals(60, icon().findViewById(R.id.icone_display_llvbtn).getLayoutParams().width);
        // With shake and wave both off, the service keeps no listener on any sensor.
        assertFalse(shadowOf(app.getSystemService(SensorManager.class)).hasListener(service));
    }

    @Test
    public void afterStopNoWindowStaysAndNoTriggerCaptures() {
        prefs().edit().putBoolean("shake", true).putBoolean("double_tap", true).commit();
        startService();
        controller.destroy(); // what the system does once Stop has unbound and stopped the service
        HomeScreenTest.idle(1000);
        // outside taps reach only a window on screen
        assertTrue(windows().isEmpty());
        // Two readings of 45 would make a shake while the service runs; see shakeCaptures.
        sense(accelerometer, 0, 0, 45);
        sense(accelerometer, 0, 0, 45);
        HomeScreenTest.idle(1000);
        // No projection was started, so no capture ran.
        assertEquals(0, token.started);
    }

    @Test
    public void iconTapCapturesTheScreenWithPreviewAndSound() throws Exception {
        startService();
        tapIcon();
        // Idles past the tap handling so that the frame drawn by captureShows is the one saved.
        HomeScreenTest.idle(800);
        captureShows(Color.RED);

        View preview = ReflectionHelpers.getField(service, "previewView");
        assertEquals(View.VISIBLE, preview.getVisibility());
        ShadowMediaPlayer sound = shadowOf((MediaPlayer) ReflectionHelpers.getField(service, "mediaPlayer"));
        assertEquals(R.raw.screen_shot_sound, sound.getSourceResId());
        // STARTED, so the shutter sound played with this capture.
        assertEquals(ShadowMediaPlayer.State.STARTED, sound.getState());
        HomeScreenTest.idle(2000);
        // The preview goes back to INVISIBLE, not GONE, within the 2 s idled here.
        assertEquals(View.INVISIBLE, preview.getVisibility());

        // the next capture rebuilds the projection from the consent the Application keeps
        prefs().edit().putInt("soundSelection", 2).commit();
        tapIcon();
        HomeScreenTest.idle(800);
        captureShows(Color.BLUE);
        // Two captures gave two starts and two stops, one projection for each capture.
        assertEquals(2, token.started);
        assertEquals(2, token.stopped);
        // soundSelection 2 selects camera_click, and a new player is built for it.
        assertEquals(R.raw.camera_click, shadowOf((MediaPlayer) ReflectionHelpers.getField(service, "mediaPlayer")).getSourceResId());
    }

    @Test
    public void aCaptureKeepsEveryEarlierOne() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Screenshot Capture");
        folder.mkdirs();
        // Names 0 through 9999 are created empty.
        for (int i = 0; i < 10000; i++) { // every name a capture can draw is taken
            new File(folder, "Screen_Capture_Img_" + i + ".png").createNewFile();
        }
        startService();
        tapIcon();
        HomeScreenTest.idle(800);
        mirrorScreen(Color.RED);
        // 10001 files afterwards means the capture added a file instead of replacing one of the
        // 10000.
        assertEquals(10001, captures().length);
    }

    @Test
    public void shutterSoundOffCapturesSilently() throws Exception {
        // player_condition false turns the shutter sound off.
        prefs().edit().putBoolean("player_condition", false).commit();
        startService();
        tapIcon();
        HomeScreenTest.idle(800);
        captureShows(Color.GREEN);
        // With the sound off, no player is ever created.
        assertNull(ReflectionHelpers.getField(service, "mediaPlayer"));
    }

    @Test
    public void doubleTapOutsideCaptures() throws Exception {
        prefs().edit().putBoolean("double_tap", true).commit();
        startService();
        View touchZone = ReflectionHelpers.getField(service, "touchZone");
        // ACTION_OUTSIDE is what the touch zone's window receives for a tap elsewhere on the
        // screen.
        touch(touchZone, MotionEvent.ACTION_OUTSIDE, 0, 0);
        // The taps are 150 ms apart, inside the 200 ms double-tap limit.
        HomeScreenTest.idle(150);
        touch(touchZone, MotionEvent.ACTION_OUTSIDE, 0, 0);
        HomeScreenTest.idle(100);
        captureShows(Color.RED);
    }

    @Test
    public void outsideTapsMoreThan200MsApartDoNotCapture() {
        prefs().edit().putBoolean("double_tap", true).commit();
        startService();
        View touchZone = ReflectionHelpers.getField(service, "touchZone");
        touch(touchZone, MotionEvent.ACTION_OUTSIDE, 0, 0);
        // 201 ms is one past the 200 ms limit, so the pair does not count as a double tap.
        HomeScreenTest.idle(201);
        touch(touchZone, MotionEvent.ACTION_OUTSIDE, 0, 0);
        HomeScreenTest.idle(1000);
        assertEquals(0, token.started);
    }

    @Test
    public void shakeCaptures() throws Exception {
        prefs().edit().putBoolean("shake", true).commit();
        startService();
        sense(accelerometer, 0, 0, 45);
        // The first 45 gives a change sum of 45, over 30. The second adds no change, and the
        // decayed sum 45 × 0.9 = 40.5 is still over 30, so there are two counts and a shake.
        sense(accelerometer, 0, 0, 45);
        HomeScreenTest.idle(100);
        captureShows(Color.RED);
    }

    @Test
    public void shakeNeedsTwoReadingsOverTheThreshold() {
        prefs().edit().putBoolean("shake", true).commit();
        startService();
        sense(accelerometer, 0, 0, 40); // change sum 40: over 30, counted once
        sense(accelerometer, 0, 0, 0);  // 36 - 40
        sense(accelerometer, 0, 0, 25); // -3.6 + 25: under 30
        HomeScreenTest.idle(1000);
        assertEquals(0, token.started);
        sense(accelerometer, 0, 0, 0);
        sense(accelerometer, 0, 0, 40); // 34.8: the second reading over 30
        HomeScreenTest.idle(1000);
        assertEquals(1, token.started);
    }

    @Test
    public void flipFaceDownCapturesOnceUntilFaceUp() throws Exception {
        prefs().edit().putBoolean("flip", true).commit();
        startService();
        // -9.0 on z is not yet face down, while -9.8 is, so the threshold lies between them.
        sense(accelerometer, 0, 0, -9.0f); // not yet face down
        HomeScreenTest.idle(1000);
        assertEquals(0, token.started);
        sense(accelerometer, 0, 0, -9.8f);
        HomeScreenTest.idle(100);
        captureShows(Color.RED);
        // While latched, further face-down readings do not capture.
        sense(accelerometer, 0, 0, -9.8f); // still down: latched
        sense(accelerometer, 0, 0, -1f);
        HomeScreenTest.idle(1000);
        assertEquals(1, token.started);
        // A reading of 0 re-arms the latch, and the next -9.8 captures again.
        sense(accelerometer, 0, 0, 0); // face up re-arms
        sense(accelerometer, 0, 0, -9.8f);
        HomeScreenTest.idle(100);
        captureShows(Color.BLUE);
        assertEquals(2, token.started);
    }

    @Test
    public void waveNearCaptures() throws Exception {
        prefs().edit().putBoolean("wave", true).commit();
        startService();
        // A distance of 0 reads as near.
        sense(proximity, 0);
        HomeScreenTest.idle(100);
        captureShows(Color.RED);
    }

    @Test
    public void waveCountsReadingsFromMinus4To4() {
        prefs().edit().putBoolean("wave", true).commit();
        startService();
        // 5 and -4.5 fall outside -4 to 4. The later 4 is on the inclusive edge and counts.
        sense(proximity, 5);
        sense(proximity, -4.5f);
        HomeScreenTest.idle(1000);
        assertEquals(0, token.started);
        sense(proximity, 4);
        HomeScreenTest.idle(1000);
        assertEquals(1, token.started);
    }

    @Test
    public void notificationCaptureActionCaptures() throws Exception {
        prefs().edit().putBoolean("notification_capture", true).commit();
        startService();
        HomeScreenTest.idle(1000);
        // Sends the action's PendingIntent as a tap in the notification shade would.
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
        HomeScreenTest.idle(100);
        captureShows(Color.RED);
        assertEquals(1, token.started);
    }

    @Test
    public void dragMovesTheIconAndSnapsItToTheNearestEdge() {
        startService();
        WindowManager.LayoutParams params = ReflectionHelpers.getField(service, "iconLayoutParams");
        // Measured size of the icon window's root view.
        int width = icon().getMeasuredWidth(), height = icon().getMeasuredHeight();
        touch(icon(), MotionEvent.ACTION_DOWN, 5, 5);
        touch(icon(), MotionEvent.ACTION_MOVE, 250, 200);
        // During a drag, x follows the finger with the icon centred on it: finger x minus half the
        // width.
        assertEquals(250 - width / 2, params.x);
        // The service updates the same params object it added the icon window with, the window at
        // index 1.
        assertSame(params, windows().get(1).getLayoutParams());

        dropAt(250, 200); // right edge nearest
        // Released around x 250 on the 320 px wide screen, the right edge is nearest, so the icon
        // snaps flush right at 320 - width.
        assertEquals(320 - width, params.x);
        // the icon is wider than high: released with its top-left at (30, 20), top is nearest
        int bar = service.getStatusBarHeight(service);
        // Raw touch y includes the status bar, so the bar height is added to place the window's
        // top at 20.
        dropAt(30 + width / 2, 20 + height / 2 + bar);
        assertEquals(30, params.x);
        // Distances are 30 to the left edge and 20 to the top, so the icon snaps to the top at y 0
        // and x stays at 30.
        assertEquals(0, params.y);
        dropAt(20 + width / 2, 400 + height / 2 + bar); // bottom nearest
        assertEquals(20, params.x);
        // The bottom bound is 470 - height, so the icon sits flush with it and keeps x at 20.
        assertEquals(470 - height, params.y);
        // A drag never counts as a tap, so no capture was started.
        assertEquals(0, token.started);
    }

    /**
     * Stands in for the home screen's callbacks and counts each call.
     */
    private static class HomeScreen implements Screenshort_Img_Setting_App.ServiceCallbacks {
        int updates, unbinds;

        @Override
        public void updateStartButton() {
            updates++;
        }

        @Override
        public void unBindConnectedService() {
            unbinds++;
        }
    }

    private void release(float x, float y) {
        touch(icon(), MotionEvent.ACTION_DOWN, 5, 5);
        touch(icon(), MotionEvent.ACTION_MOVE, x, y);
        // The finger rests 200 ms at its target before lifting.
        HomeScreenTest.idle(200);
        touch(icon(), MotionEvent.ACTION_UP, x, y);
    }

    private void dropAt(float x, float y) {
        release(x, y);
        // The further 300 ms lets the snap after release land before the test reads the params.
        HomeScreenTest.idle(300);
    }

    @Test
    public void droppedInTheBottomMiddleItStopsTheService() {
        startService();
        HomeScreen home = new HomeScreen();
        service.setCallBacks(home);
        SharedPreferences capture = app.getSharedPreferences("ScreenCapture", Context.MODE_PRIVATE);
        // Marks the service as running the way the home screen does, so the test can see the stop
        // clear it.
        capture.edit().putBoolean("serviceRunning", true).commit();

        // x 60 is in the left third of the 320 px width, so nothing stops.
        dropAt(60, 440); // bottom, left third
        assertEquals(0, home.updates);
        assertTrue(capture.getBoolean("serviceRunning", false));

        // No extra idle: the stop happens on release, before any snap completes.
        release(220, 440); // the icon's left edge at 160, in the middle third
        assertEquals(1, home.updates);
        assertEquals(1, home.unbinds);
        assertFalse(capture.getBoolean("serviceRunning", true));
        // The service called stopSelf. Ending it is left to the controller below, as the system
        // would do.
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy(); // the system ends the stopped service while the icon still snaps
        HomeScreenTest.idle(300);
        // Destroying the service mid-snap still removes all three windows.
        assertTrue(windows().isEmpty());
    }

    @Test
    public void previewOpensTheViewerAndItsUploadButtonSharesTheCapture() throws Exception {
        startService();
        tapIcon();
        HomeScreenTest.idle(800);
        File saved = captureShows(Color.RED);
        // BackgroundTask stored the saved capture's path under finalPath.
        assertEquals(saved.getAbsolutePath(), prefs().getString("finalPath", null));

        ((View) ReflectionHelpers.getField(service, "previewImage")).performClick();
        // The service has no activity, so the viewer starts from the Application with the
        // capture's path as the filepath extra.
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(Display_Imgview_Create.class.getName(), viewer.getComponent().getClassName());
        assertEquals(saved.getAbsolutePath(), viewer.getStringExtra("filepath"));

        ((View) ReflectionHelpers.getField(service, "uploadButton")).performClick();
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share carries a content URI with authority com.mivanix.screenshotcapture.provider
        // and path captures/ plus the file name, not the file path.
        assertEquals("content://com.mivanix.screenshotcapture.provider/captures/" + saved.getName(),
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void iconImageOpensTheHomeScreen() {
        startService();
        icon().findViewById(R.id.start_application_iv).performClick();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(Start_Application_Activity.class.getName(), home.getComponent().getClassName());
        // An activity started from a service context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
