/*
 * Drives the settings screen under Robolectric: the trigger cards and their check boxes, the
 * icon-size seek bar, the sound switches and picker dialog, the update check, and the info and
 * back buttons. Each test opens a fresh activity with open, acts on views, then reads the outcome
 * from the default shared preferences, from media players fetched by field name, or from dialogs
 * and toasts the shadows record. The update check takes its address from the store_url preference,
 * so those tests start a local StorePageServer on PORT and write that preference before opening
 * the screen; tearDown stops the server. Time moves through HomeScreenTest.idle.
 */
package com.mivanix.screenshotcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.github.lguipeng.library.animcheckbox.AnimCheckBox;
import com.mivanix.screenshotcapture.activities.Application_Suport_Activity;
import com.mivanix.screenshotcapture.activities.Service_App_Activity;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import store.StorePageServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /**
     * The local store server and the store_url written into preferences must both use this port.
     */
    private static final int PORT = 18089;
    /**
     * Default preferences of the application, which the settings screen reads when it opens and
     * writes on each change.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private Service_App_Activity settings;
    private HttpServer store;

    @Before
    public void setUp() {
        // Every media source reports a 500 ms length, so players started by clicks finish within
        // the 600 ms idles the tests use and reach their release.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    @After
    public void tearDown() {
        // Only tests that started a server leave one here; a test that stops its own server sets
        // this back to null.
        if (store != null) {
            store.stop(0);
        }
    }

    private void open() {
        settings = Robolectric.buildActivity(Service_App_Activity.class).setup().get();
    }

    private AnimCheckBox box(int id) {
        return settings.findViewById(id);
    }

    /**
     * Requires the activity's clickSound player to be playing and returns the raw resource it was
     * loaded from.
     */
    private int playing() {
        ShadowMediaPlayer sound = shadowOf((MediaPlayer) ReflectionHelpers.getField(settings, "clickSound"));
        assertEquals(ShadowMediaPlayer.State.STARTED, sound.getState());
        return sound.getSourceResId();
    }

    @Test
    public void triggersOpenWithStoredStatesAndCardsAndBoxesWriteThem() {
        prefs.edit().putBoolean("floating_button", false).putBoolean("shake", true).commit();
        open();
        assertFalse(box(R.id.card_img_b).isChecked());
        assertTrue(box(R.id.card_img_c).isChecked());
        assertFalse(box(R.id.card_img_a).isChecked());

        // Card id and box id pairs in the same order as keys, so index i ties a card, its box and
        // its preference key.
        int[][] cardsAndKeys = {{R.id.card_photo_b, R.id.card_img_b}, {R.id.card_photo_a, R.id.card_img_a},
                {R.id.card_photo_d, R.id.card_img_d}, {R.id.card_photo_e, R.id.card_img_e}, {R.id.card_photo_f, R.id.card_img_f}};
        String[] keys = {"floating_button", "double_tap", "notification_capture", "flip", "wave"};
        for (int i = 0; i < keys.length; i++) {
            settings.findViewById(cardsAndKeys[i][0]).performClick();
            assertTrue(keys[i], prefs.getBoolean(keys[i], false));
            box(cardsAndKeys[i][1]).performClick();
            assertFalse(keys[i], prefs.getBoolean(keys[i], true));
        }
    }

    @Test
    public void aCardStoredOnFlipsItsBoxOnEveryClick() {
        prefs.edit().putBoolean("shake", true).commit();
        open();
        settings.findViewById(R.id.card_photo_c).performClick();
        assertFalse(prefs.getBoolean("shake", true));
        settings.findViewById(R.id.card_photo_c).performClick();
        assertTrue(prefs.getBoolean("shake", false));
        settings.findViewById(R.id.card_photo_c).performClick();
        assertFalse(prefs.getBoolean("shake", true));

        // the floating button, on by default: its box tapped off first, then its card
        box(R.id.card_img_b).performClick();
        assertFalse(prefs.getBoolean("floating_button", true));
        settings.findViewById(R.id.card_photo_b).performClick();
        // The card click after its box was turned off checks the box again and stores true.
        assertTrue(box(R.id.card_img_b).isChecked());
        assertTrue(prefs.getBoolean("floating_button", false));
    }

    @Test
    public void seekBarSetsTheIconSizeFrom50Up() {
        open();
        SeekBar seekBar = settings.findViewById(R.id.se_progressbars);
        // With nothing stored the bar opens at 60.
        assertEquals(60, seekBar.getProgress());
        seekBar.setProgress(75);
        assertEquals(120, prefs.getInt("seek_prog", 0));
        assertEquals(75, prefs.getInt("seek_prog_text", 0));
        assertEquals(" 75", ((TextView) settings.findViewById(R.id.sekbar_progress_name)).getText().toString());

        seekBar.setProgress(49); // below 50 the icon size stays
        assertEquals(120, prefs.getInt("seek_prog", 0));
        assertEquals(49, prefs.getInt("seek_prog_text", 0));
        seekBar.setProgress(0); // at least 1
        assertEquals(1, prefs.getInt("seek_prog_text", 0));
        assertEquals(" 1", ((TextView) settings.findViewById(R.id.sekbar_progress_name)).getText().toString());
    }

    @Test
    public void switchesSetShutterAndClickSounds() {
        open();
        SwitchCompat shutter = settings.findViewById(R.id.volume_img_btn);
        SwitchCompat click = settings.findViewById(R.id.sound_off_on);
        assertTrue(shutter.isChecked());
        assertFalse(click.isChecked());
        shutter.performClick();
        assertFalse(prefs.getBoolean("player_condition", true));
        click.performClick();
        assertTrue(prefs.getBoolean("knock", false));

        settings.findViewById(R.id.card_photo_b).performClick();
        assertEquals(R.raw.clocktick1, playing());
        MediaPlayer tick = ReflectionHelpers.getField(settings, "clickSound");
        HomeScreenTest.idle(600);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(tick).getState()); // released once played
    }

    /**
     * Clicks the sound option row, idles so the dialog appears, and returns the latest dialog
     * shown.
     */
    private Dialog soundDialog() {
        settings.findViewById(R.id.volume_select_option).performClick();
        HomeScreenTest.idle(100);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void soundDialogPreviewsEachSoundAndSavesTheChoice() {
        prefs.edit().putBoolean("knock", true).commit();
        open();
        Dialog dialog = soundDialog();
        ListView list = dialog.findViewById(R.id.volume_option);
        assertEquals(3, list.getChildCount());
        int[] sounds = {R.raw.screen_shot_sound, R.raw.camera_shutter_click, R.raw.camera_click};
        List<MediaPlayer> played = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            list.getChildAt(i).findViewById(R.id.screenshort_img).performClick();
            MediaPlayer preview = ReflectionHelpers.getField(list.getAdapter(), "mediaPlayer");
            assertEquals(sounds[i], shadowOf(preview).getSourceResId());
            played.add(preview);
        }
        list.getChildAt(1).findViewById(R.id.screenshort_click_btn).performClick();
        played.add(ReflectionHelpers.getField(list.getAdapter(), "mediaPlayer")); // the tick
        HomeScreenTest.idle(600);
        for (MediaPlayer player : played) { // each released once played
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
        dialog.findViewById(R.id.volume_option_click).performClick();
        assertEquals(1, prefs.getInt("soundSelection", 0));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void soundDialogSavesTheStoredSoundItShowsWhenNothingIsPicked() {
        prefs.edit().putInt("soundSelection", 2).commit();
        open();
        Dialog dialog = soundDialog();
        ListView list = dialog.findViewById(R.id.volume_option);
        assertTrue(((RadioButton) list.getChildAt(2).findViewById(R.id.screenshort_click_btn)).isChecked());
        dialog.findViewById(R.id.volume_option_click).performClick();
        assertEquals(2, prefs.getInt("soundSelection", 0));
    }

    @Test
    public void pickingASoundPlaysNoTickWhileTheClickSoundIsOff() {
        open(); // the click sound switch shows off
        ListView list = soundDialog().findViewById(R.id.volume_option);
        list.getChildAt(1).findViewById(R.id.screenshort_click_btn).performClick();
        assertNull(ReflectionHelpers.getField(list.getAdapter(), "mediaPlayer"));
    }

    /** Taps the update card; returns the loading dialog, closed once the check has answered. */
    private Dialog runCheck() throws InterruptedException {
        // The dialog count before the click lets the index pick the one this click opens, even
        // when earlier checks in the same test left dialogs behind.
        int shown = ShadowDialog.getShownDialogs().size();
        settings.findViewById(R.id.card_line_c).performClick();
        HomeScreenTest.idle(300);
        Dialog loading = ShadowDialog.getShownDialogs().get(shown);
        assertTrue(shadowOf(loading.getWindow().getDecorView()).innerText().contains("Checking..."));
        // The check runs off the main thread against a real socket, so the loop sleeps real time
        // and idles the looper between polls, giving up after 500 tries of about 10 ms; the assert
        // then fails if the dialog is still showing.
        for (int i = 0; i < 500 && loading.isShowing(); i++) {
            Thread.sleep(10);
            HomeScreenTest.idle(10);
        }
        assertFalse(loading.isShowing());
        return loading;
    }

    /** The update check against the local store page serving that version (null: no server). */
    private Dialog checkForUpdate(String servedVersion) throws Exception {
        // null starts no server, so the check meets a closed port; store_url always points at the
        // local host on PORT followed by the details path.
        if (servedVersion != null) {
            store = StorePageServer.start(PORT, servedVersion);
        }
        prefs.edit().putString("store_url", "http://127.0.0.1:" + PORT + "/store/apps/details?id=").commit();
        open();
        return runCheck();
    }

    @Test
    public void updateCheckSaysWhenTheAppIsCurrent() throws Exception {
        // A served 1.0 is treated as the installed version and gives the current-version toast.
        checkForUpdate("1.0");
        assertEquals("already in current version", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateCheckOffersTheStoreForAnotherVersion() throws Exception {
        // Another version opens a second dialog after the loading one; No closes it and starts
        // nothing, while Yes after a second check opens the market link for the app.
        Dialog loading = checkForUpdate("2.0");
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update != loading && update.isShowing());
        update.findViewById(R.id.no_btn_click_card).performClick();
        assertFalse(update.isShowing());
        assertNull(shadowOf(settings).getNextStartedActivity());

        runCheck();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn_click_card).performClick();
        Intent market = shadowOf(settings).getNextStartedActivity();
        assertEquals("market://details?id=com.mivanix.screenshotcapture", market.getDataString());
    }

    @Test
    public void updateCheckFindsNoUpdateWithoutVersionOrStore() throws Exception {
        // An empty served version and no server at all both end in the no-updates toast; the first
        // server is stopped and cleared between them so the second check finds the port closed and
        // tearDown skips it.
        checkForUpdate("");
        assertEquals("No Updates found", ShadowToast.getTextOfLatestToast());
        store.stop(0);
        store = null;
        checkForUpdate(null);
        assertEquals("No Updates found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateCheckShowsNothingOnAScreenGoneWhileItRan() throws Exception {
        // The paused executor keeps the check from finishing until runAll, so it completes only
        // after the activity is destroyed; the latest dialog must still be the loading one,
        // meaning the finished check opened nothing on the destroyed screen.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        store = StorePageServer.start(PORT, "2.0");
        prefs.edit().putString("store_url", "http://127.0.0.1:" + PORT + "/store/apps/details?id=").commit();
        ActivityController<Service_App_Activity> controller = Robolectric.buildActivity(Service_App_Activity.class).setup();
        controller.get().findViewById(R.id.card_line_c).performClick();
        HomeScreenTest.idle(300);
        Dialog loading = ShadowDialog.getLatestDialog();
        controller.pause().stop().destroy(); // e.g. turned: the screen is made anew
        background.runAll();
        HomeScreenTest.idle(100);
        assertSame(loading, ShadowDialog.getLatestDialog());
    }

    @Test
    public void infoOpensSupportAndBackCloses() {
        open();
        settings.findViewById(R.id.info_img_btn).performClick();
        assertEquals(Application_Suport_Activity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.privew_screen_btn).performClick();
        assertTrue(settings.isFinishing());
    }
}
