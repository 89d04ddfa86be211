/*
 * Tests the gallery activity Creat_Image_Folder and the viewer Display_Imgview_Create under
 * Robolectric. Each test first writes small PNG captures with chosen modification times into the
 * capture folder. It then opens the gallery, which fills the static imagePaths list, and acts on
 * grid cells, the selection action mode, confirm dialogs or the viewer. Checks cover the started
 * intents, the files left on disk and the list's contents. Viewer tests that use the "gallery"
 * source open the gallery first, because the viewer reads paths by position from that same static
 * list.
 */
package com.mivanix.screenshotcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivanix.screenshotcapture.views.Creat_Image_Folder;
import com.mivanix.screenshotcapture.views.Display_Imgview_Create;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs with the default Robolectric config; each test has its own external storage, so the capture
 * folder starts empty.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * The folder the capture service saves into.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory(), "Screenshot Capture");
    private Creat_Image_Folder gallery;

    @Before
    public void setUp() {
        // FileProvider keeps its roots for the process; each test here has its own external storage
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Capture files as the service leaves them, modified at the given times. */
    private List<File> captures(long... modified) throws Exception {
        folder.mkdirs();
        List<File> files = new ArrayList<>();
        for (long time : modified) {
            // Files are named by their index, Screen_Capture_Img_0.png upward, so files.get(i) has
            // the i-th time given.
            File file = new File(folder, "Screen_Capture_Img_" + files.size() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // A real 8×8 PNG, so Glide has something it can decode.
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Times are in milliseconds; 1000_000, for example, is 1000 s after the epoch.
            file.setLastModified(time);
            files.add(file);
        }
        return files;
    }

    private RecyclerView grid() {
        return gallery.findViewById(R.id.show_img_listview);
    }

    private void openGallery() {
        // setup() takes the activity through create, start and resume; the idle lets its folder
        // scan and first layout finish.
        gallery = Robolectric.buildActivity(Creat_Image_Folder.class).setup().get();
        HomeScreenTest.idle(500);
    }

    private View cell(int position) {
        HomeScreenTest.idle(20); // the grid lays out its changed cells on the next frame
        return grid().findViewHolderForAdapterPosition(position).itemView;
    }

    private ActionMode selection() {
        return ReflectionHelpers.getField(gallery, "actionMode");
    }

    private static void awaitImage(ImageView image) throws InterruptedException {
        // Glide decodes off the main thread, so each round sleeps in real time as well as idling
        // the main looper. The loop gives up after 200 rounds, about 2 s.
        for (int i = 0; i < 200 && image.getDrawable() == null; i++) {
            Thread.sleep(10);
            HomeScreenTest.idle(10);
        }
        assertNotNull("Glide set no image", image.getDrawable());
    }

    @Test
    public void gridShowsEveryCaptureNewestFirstInTwoColumns() throws Exception {
        // Times of 1000, 3000 and 2000 s put the list newest first as files 1, 2, 0.
        List<File> files = captures(1000_000, 3000_000, 2000_000);
        openGallery();
        assertEquals(Arrays.asList(files.get(1).getPath(), files.get(2).getPath(), files.get(0).getPath()), Creat_Image_Folder.imagePaths);
        assertEquals(3, grid().getAdapter().getItemCount());
        assertEquals(2, ((GridLayoutManager) grid().getLayoutManager()).getSpanCount());
        awaitImage(cell(0).findViewById(R.id.grid_image));
        // The empty-state view stays hidden while there are captures.
        assertEquals(View.GONE, gallery.findViewById(R.id.clear_img_display).getVisibility());
    }

    @Test
    public void capturesWithEqualTimesKeepTheFolderOrder() throws Exception {
        // Three files share 5000 s and one is newer at 9000 s, which takes position 0.
        captures(5000_000, 5000_000, 9000_000, 5000_000);
        List<String> listed = new ArrayList<>();
        for (File file : folder.listFiles()) {
            if (file.lastModified() == 5000_000) {
                listed.add(file.getPath());
            }
        }
        openGallery();
        // Positions 1 to 3 hold the tied files in listFiles order, so sorting keeps ties in the
        // order the folder gives them.
        assertEquals(listed, Creat_Image_Folder.imagePaths.subList(1, 4));
    }

    @Test
    public void noCapturesShowsTheEmptyState() {
        openGallery();
        // With no captures, the grid gets no adapter at all.
        assertNull(grid().getAdapter());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.clean_img_name).getVisibility());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.clear_img_display).getVisibility());
    }

    @Test
    public void tapOpensTheViewerOnThatCapture() throws Exception {
        captures(1000_000, 2000_000);
        openGallery();
        // Newest first, cell 1 is file 0. The viewer receives only the position and the "gallery"
        // source.
        cell(1).performClick();
        Intent viewer = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Display_Imgview_Create.class.getName(), viewer.getComponent().getClassName());
        assertEquals("gallery", viewer.getStringExtra("from"));
        assertEquals(1, viewer.getIntExtra("position", -1));
    }

    @Test
    public void longPressSelectsAndCounts() throws Exception {
        captures(1000_000, 2000_000, 3000_000);
        openGallery();
        // A long press starts the action mode with that cell selected.
        cell(0).performLongClick();
        assertEquals("Select Items", selection().getTitle().toString());
        assertEquals("1 item selected", selection().getSubtitle().toString());
        // While the mode is on, a tap toggles the selection instead of opening the viewer.
        cell(2).performClick();
        assertEquals("2 items selected", selection().getSubtitle().toString());
        cell(2).performClick();
        assertEquals("1 item selected", selection().getSubtitle().toString());
        cell(0).performClick(); // the last one unselected ends the mode
        assertNull(selection());
        cell(0).performClick(); // taps open the viewer again
        assertNotNull(shadowOf(gallery).getNextStartedActivity());
    }

    @Test
    public void deleteSelectedAsksThenDeletesAndReloads() throws Exception {
        List<File> files = captures(1000_000, 2000_000, 3000_000);
        openGallery();
        cell(0).performLongClick();
        // Cells 0 and 1 are the two newest captures, files 2 and 1.
        cell(1).performClick();
        selection().getMenu().performIdentifierAction(R.id.toolbar_remove, 0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // With more than one item, the question names the count.
        assertTrue(((TextView) confirm.findViewById(R.id.alert_dilog_remove_tv)).getText().toString().contains("2 images?"));
        // "No" deletes nothing and leaves the selection mode open for the next attempt.
        confirm.findViewById(R.id.no_btn_click_card).performClick();
        assertTrue(files.get(2).exists());

        selection().getMenu().performIdentifierAction(R.id.toolbar_remove, 0);
        // "Yes" deletes every selected file.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn_click_card).performClick();
        assertFalse(files.get(2).exists());
        assertFalse(files.get(1).exists());
        assertTrue(files.get(0).exists());
        // Rather than updating in place, the gallery starts itself again and finishes.
        assertEquals(Creat_Image_Folder.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
        assertTrue(gallery.isFinishing());
        openGallery();
        // Reopened, only the oldest capture is left.
        assertEquals(Arrays.asList(files.get(0).getPath()), Creat_Image_Folder.imagePaths);
    }

    @Test
    public void deleteOfOneSelectedAsksForThisImage() throws Exception {
        captures(1000_000, 2000_000);
        openGallery();
        cell(1).performLongClick();
        selection().getMenu().performIdentifierAction(R.id.toolbar_remove, 0);
        // A single selected item uses the singular wording.
        assertEquals("Are you sure you want to delete this image?",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_dilog_remove_tv)).getText().toString());
    }

    @Test
    public void shareSelectedSendsTheirContentUris() throws Exception {
        List<File> files = captures(1000_000, 2000_000);
        openGallery();
        cell(0).performLongClick();
        cell(1).performClick();
        selection().getMenu().performIdentifierAction(R.id.toolbar_uplode, 0);
        // The started activity is a chooser, and the send intent is its EXTRA_INTENT.
        Intent send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The URIs come in selection order: cell 0 (file 1), then cell 1 (file 0).
        assertEquals(Arrays.asList(Uri.parse("content://com.mivanix.screenshotcapture.provider/captures/" + files.get(1).getName()),
                Uri.parse("content://com.mivanix.screenshotcapture.provider/captures/" + files.get(0).getName())), uris);
        // Sharing ends the selection mode.
        assertNull(selection());
    }

    @Test
    public void bannerIsAddedOnlineAndHiddenWhenNoAdFills() throws Exception {
        captures(1000_000);
        openGallery();
        ViewGroup ads = gallery.findViewById(R.id.ads_type_display_ads);
        // Online, one ad view is added, but its container stays GONE because no ad fills under the
        // test.
        assertEquals(1, ads.getChildCount());
        assertEquals(View.GONE, ads.getVisibility());

        // With no active network, reopening adds no ad view.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        openGallery();
        assertEquals(0, ((ViewGroup) gallery.findViewById(R.id.ads_type_display_ads)).getChildCount());
    }

    private Display_Imgview_Create openViewer(Intent intent) {
        Display_Imgview_Create viewer = Robolectric.buildActivity(Display_Imgview_Create.class,
                intent.setClass(RuntimeEnvironment.getApplication(), Display_Imgview_Create.class)).setup().get();
        HomeScreenTest.idle(100);
        return viewer;
    }

    @Test
    public void viewerShowsTheCaptureFromTheGalleryOrFromAPath() throws Exception {
        List<File> files = captures(1000_000, 2000_000);
        openGallery();
        Display_Imgview_Create viewer = openViewer(new Intent().putExtra("from", "gallery").putExtra("position", 1));
        awaitImage(viewer.findViewById(R.id.card_display_bg_img));
        // From the gallery, the viewer reads the path at position 1 of imagePaths and offers
        // delete.
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.ll_remove_btn).getVisibility());

        viewer = openViewer(new Intent().putExtra("from", "service").putExtra("filepath", files.get(0).getPath()));
        awaitImage(viewer.findViewById(R.id.card_display_bg_img));
        // From the service, the viewer takes the file path directly and hides delete.
        assertEquals(View.GONE, viewer.findViewById(R.id.ll_remove_btn).getVisibility());
    }

    @Test
    public void viewerSharesTheCaptureThroughAChooser() throws Exception {
        List<File> files = captures(1000_000);
        ResolveInfo receiver = new ResolveInfo();
        receiver.activityInfo = new ActivityInfo();
        receiver.activityInfo.packageName = "com.example.receiver";
        receiver.activityInfo.name = "Receiver";
        // A resolvable image receiver gives the chooser a target to list.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), receiver);
        Display_Imgview_Create viewer = openViewer(new Intent().putExtra("from", "service").putExtra("filepath", files.get(0).getPath()));
        viewer.findViewById(R.id.ll_uplode_img_display).performClick();
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("content://com.mivanix.screenshotcapture.provider/captures/" + files.get(0).getName()),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        // the grant goes with the intent, to the chosen app alone
        int grant = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        assertEquals(grant, send.getFlags() & grant);
    }

    @Test
    public void viewerDeleteAsksThenDeletesAndReturnsToTheGallery() throws Exception {
        List<File> files = captures(1000_000, 2000_000);
        openGallery();
        // Position 0 is the newest capture, file 1.
        Display_Imgview_Create viewer = openViewer(new Intent().putExtra("from", "gallery").putExtra("position", 0));
        viewer.findViewById(R.id.ll_remove_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.no_btn_click_card).performClick();
        // "No" only closes the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(files.get(1).exists());

        viewer.findViewById(R.id.ll_remove_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn_click_card).performClick();
        assertFalse(files.get(1).exists());
        // The deleted path leaves the static list right away, before the gallery opens again.
        assertEquals(Arrays.asList(files.get(0).getPath()), Creat_Image_Folder.imagePaths);
        assertEquals(Creat_Image_Folder.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
        // The viewer then returns to a fresh gallery and finishes.
        assertTrue(viewer.isFinishing());
    }
}
