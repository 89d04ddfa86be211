/*
 * Shows the files in the "Screenshot Capture" folder on external storage as a two-column grid,
 * newest first, and lets the user delete or share several of them at once. onCreate calls
 * getFromSdcard to fill the static imagePaths list, and builds the grid adapter only if that list
 * is non-empty; otherwise it shows the empty-state image and text. A tap opens
 * Display_Imgview_Create with the item's position. A long press starts a contextual action mode,
 * and while it is active, taps toggle selection through toggleItemSelection. The action mode
 * callback turns selected positions back into paths through imagePaths, and after a delete it
 * relaunches this activity so the list is read from disk again.
 */
package com.mivanix.screenshotcapture.views;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivanix.screenshotcapture.R;
import com.mivanix.screenshotcapture.activities.Start_Application_Activity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import unnamed.ImageGridAdapter;

public class Creat_Image_Folder extends AppCompatActivity {

    /**
     * Empty-state views. They are shown only when imagePaths is empty after loading.
     */
    TextView emptyText;
    ImageView emptyImage;

    private ImageGridAdapter imageAdapter;
    Point previewSize;

    /**
     * Non-null only while the contextual selection mode is active. onItemClicked uses this to
     * choose between toggling a selection and opening the viewer, and onDestroyActionMode resets
     * it to null.
     */
    private ActionMode actionMode;
    /**
     * One callback instance is reused each time selection mode starts.
     */
    private SelectionActionModeCallback actionModeCallback = new SelectionActionModeCallback();
    /**
     * Number of paths picked in the latest action click. It chooses between the singular and
     * plural wording of the delete prompt.
     */
    private int selectedCount;

    /**
     * Reused by every share. It is emptied before each fill, so an earlier share's URIs never
     * carry over.
     */
    ArrayList<Uri> shareUris = new ArrayList<>();


    /**
     * Holds the last folder listing, sorted newest first. It is static, like imagePaths, so it
     * outlives this instance.
     */
    static File[] screenshotFiles;
    /**
     * Display_Imgview_Create reads imagePaths.get(position) with the position sent from this
     * grid. The order of this list therefore has to match the order of the grid's items.
     */
    public static ArrayList<String> imagePaths = new ArrayList<>();

    private RecyclerView imageList;

    private ConnectivityManager connectivityManager;
    private NetworkInfo networkInfo;

    /**
     * Refills imagePaths from disk. If the folder is missing, is not a directory or can't be
     * listed, the list stays empty.
     */
    public void getFromSdcard() {
        // Removing the list's own elements from itself empties it. The list is emptied first, so
        // every early exit below leaves it empty rather than holding a stale listing.
        imagePaths.removeAll(imagePaths);
        File file = new File(Environment.getExternalStorageDirectory(), "Screenshot Capture");
        if (file.isDirectory()) {
            screenshotFiles = file.listFiles();
            // The list is already empty here, so returning shows the empty state.
            if (screenshotFiles == null) {
                return;
            }
            // newest first
            Arrays.sort(screenshotFiles, (first, second) -> {
                // Explicit comparisons yield -1, 0 or +1 without casting a long difference to int.
                // For example, a file modified at 2000 ms and one at 1000 ms give -1, so the newer
                // file sorts first. Arrays.sort on objects is stable, so equal times keep the
                // order listFiles gave.
                if (first.lastModified() > second.lastModified()) {
                    return -1;
                } else if (first.lastModified() < second.lastModified()) {
                    return +1;
                } else {
                    return 0;
                }
            });
            // Every entry listFiles returned is added, with no filter on file type.
            for (File screenshotFile : screenshotFiles) {
                imagePaths.add(screenshotFile.getAbsolutePath());
            }
        }
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    @Override
    public androidx.appcompat.app.ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public void onBackPressed() {
        // Finishes without calling super, so back always closes the grid.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screenshort_display);

        // Used only to size the empty-state image.
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // Must run before the imagePaths.size() checks below. Otherwise they would see an empty
        // or stale list.
        getFromSdcard();
        // Sets up the toolbar whether or not the device is online. The banner is added only when
        // the network check passes.
        setupToolbar();
        if (Start_Application_Activity.isNetworkAvailable(this)) {
            setupAds();
        }

        emptyImage = findViewById(R.id.clean_img_name);
        // The empty-state image is a square a third of the screen width, e.g. 360 by 360 px on a
        // 1080 px wide screen.
        emptyImage.getLayoutParams().width = metrics.widthPixels / 3;
        emptyImage.getLayoutParams().height = metrics.widthPixels / 3;

        this.connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
        this.networkInfo = this.connectivityManager.getActiveNetworkInfo();
        // The image is hidden when offline, or when online with images. The else branch near the
        // end shows it again whenever the list is empty, so in the end it is visible only when
        // there are no images.
        if (this.networkInfo != null && this.networkInfo.isConnectedOrConnecting()) {
            if (imagePaths.size() != 0) {
                emptyImage.setVisibility(View.GONE);
            }
        } else {
            emptyImage.setVisibility(View.GONE);
        }

        emptyText = findViewById(R.id.clear_img_display);
        previewSize = new Point();
        previewSize.set(200, 200);
        getSharedPreferences("rate_dailog_", MODE_PRIVATE);
        imageList = findViewById(R.id.show_img_listview);
        if (imagePaths.size() != 0) {
            // The grid has two columns.
            imageList.setLayoutManager(new GridLayoutManager(getApplicationContext(), 2));
            imageAdapter = new ImageGridAdapter(new ImageGridAdapter.ViewHolder.ClickListener() {
                @Override
                public void onItemClicked(int position) {
                    // In selection mode a tap only changes the selection, and the viewer is not
                    // opened.
                    if (actionMode != null) {
                        toggleItemSelection(position);
                    } else {
                        Intent intent = new Intent(getApplicationContext(), Display_Imgview_Create.class);
                        intent.putExtra("position", position);
                        // "gallery" tells the viewer to look the path up in imagePaths by
                        // position and to keep its delete button.
                        intent.putExtra("from", "gallery");

                        startActivity(intent);
                    }
                }

                @Override
                public boolean onItemLongClicked(int position) {
                    if (actionMode == null) {
                        // The first long press starts the mode. onCreateActionMode's "1 item
                        // selected" subtitle matches the toggle that follows.
                        actionMode = startSupportActionMode(actionModeCallback);
                    }
                    // A long press during selection mode also toggles, so it can deselect an item
                    // that is already selected.
                    toggleItemSelection(position);
                    return true;
                }
            }, this);
            imageList.setAdapter(imageAdapter);
        } else {
            emptyImage.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up in the toolbar closes this screen. The item is still passed to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * The up arrow uses a custom drawable and routes to onOptionsItemSelected's home branch.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.screen_tolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Captured Screenshots");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.priview_btn);
        toolbar.setTitleTextColor(Color.parseColor("#ffffff"));
    }

    /**
     * Builds a banner in code and adds it to the ad container. The container stays hidden if
     * loading fails and is shown once an ad loads.
     */
    private void setupAds() {
        RelativeLayout adContainer = findViewById(R.id.ads_type_display_ads);
        // The ad request comes from an app-wide provider singleton.
        com.google.android.gms.ads.AdRequest adRequest = com.mivanix.screenshotcapture.AdRequestProvider.getInstance().adRequest();
        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("ca-app-pub-3940256099942544/6300978111");
        adView.loadAd(adRequest);
        adContainer.addView(adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // Hides the empty space the failed banner would leave and logs the error code.
                adContainer.setVisibility(View.GONE);
                Log.e("error", "" + i);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        });
    }

    /**
     * Toggles one position in the adapter, then drives the action mode from the new count. At 0
     * the mode is finished, which leads to onDestroyActionMode clearing the selection and nulling
     * actionMode. At 1 the subtitle is singular, and above 1 it is plural. For example, long-press
     * item 3 gives "1 item selected", tapping item 5 gives "2 items selected", and tapping both
     * again ends the mode. notifyDataSetChanged redraws every row's selected state.
     */
    private void toggleItemSelection(int position) {
        imageAdapter.toggleSelection(position);
        final int selectedItemCount = imageAdapter.getSelectedItemCount();
        if (selectedItemCount == 0) {
            actionMode.finish();
            imageAdapter.notifyDataSetChanged();
        } else if (selectedItemCount == 1) {
            actionMode.setSubtitle(String.valueOf(selectedItemCount) + " item selected");
            imageAdapter.notifyDataSetChanged();
        } else {
            actionMode.setSubtitle(String.valueOf(selectedItemCount) + " items selected");
            // invalidate triggers onPrepareActionMode, which returns false, so the menu stays as
            // inflated.
            actionMode.invalidate();
            imageAdapter.notifyDataSetChanged();
        }
    }

    private class SelectionActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.setTitle("Select Items");
            mode.setSubtitle("1 item selected");
            // The menu has a remove item and a share item, handled in onActionItemClicked.
            mode.getMenuInflater().inflate(R.menu.toolbar_menu_option, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework that the menu was not changed.
            return false;
        }


        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();
            final ArrayList<String> selectedPaths = new ArrayList<String>();

            // Turns each selected adapter position into a file path through imagePaths. The paths
            // are captured before the dialog, so the delete uses the selection at the moment of
            // the click.
            for (int i = 0; i < imageAdapter.getSelectedItems().size(); i++) {
                selectedPaths.add(imagePaths.get(imageAdapter.getSelectedItems().get(i)));
            }
            selectedCount = selectedPaths.size();
            if (itemId == R.id.toolbar_remove) {
                final Dialog dialog = new Dialog(Creat_Image_Folder.this);
                dialog.setContentView(R.layout.remove_alert_img);
                // The dialog can't be cancelled by back or by an outside touch, so only yes or no
                // closes it.
                dialog.setCancelable(false);
                TextView messageText = dialog.findViewById(R.id.alert_dilog_remove_tv);
                // For example, 3 selected gives "...delete this 3 images?", and exactly 1 gives
                // the singular sentence.
                if (selectedCount != 1) {
                    messageText.setText(Html.fromHtml("<font color='#000000'> Are you sure you want to delete this </font></font><font color='#000000'>" + selectedCount + "<font color='#000000'> images? </font>"));
                } else {
                    messageText.setText(Html.fromHtml("<font color='#000000'>Are you sure you want to delete this image?</font>"));
                }
                // A transparent window background lets the dialog layout's own shape show.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.findViewById(R.id.yes_btn_click_card).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                        for (int i = 0; i < selectedPaths.size(); i++) {
                            // The delete result is ignored. The media scan broadcast for each path
                            // lets the media index notice that the file is gone.
                            new File(selectedPaths.get(i)).delete();
                            sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(new File(selectedPaths.get(i)))));
                        }

                        // The relaunched activity runs onCreate again, which rereads the folder
                        // and rebuilds imagePaths without the deleted files.
                        Intent intent = new Intent(getApplicationContext(), Creat_Image_Folder.class);
                        // The current instance is finished right after, so only the rebuilt grid
                        // remains on screen.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        mode.finish();
                        finish();
                    }
                });

                dialog.findViewById(R.id.no_btn_click_card).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Dismissing leaves the action mode open with its selection intact.
                        dialog.dismiss();
                    }
                });
                dialog.show();
            } else if (itemId == R.id.toolbar_uplode) {
                // From API 23 on, the files are shared as content URIs from the FileProvider with
                // this authority. Older versions get plain file URIs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    shareUris.removeAll(shareUris);
                    for (int j = 0; j < selectedPaths.size(); j++) {
                        shareUris.add(FileProvider.getUriForFile(Creat_Image_Folder.this, "com.mivanix.screenshotcapture.provider", new File(selectedPaths.get(j))));
                    }

                } else {
                    shareUris.removeAll(shareUris);
                    for (int j = 0; j < selectedPaths.size(); j++) {
                        shareUris.add(Uri.fromFile(new File(selectedPaths.get(j))));
                    }

                }
                Intent intent = new Intent();
                // All selected files go in one EXTRA_STREAM list with the generic image type.
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareUris);
                intent.setType("image/*");
                startActivity(Intent.createChooser(intent, "Share images to.."));
                // Finishing the mode clears the selection once the chooser has been started.
                mode.finish();
            }
            // Returns true for every item, marking the click as handled.
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the selection and nulling actionMode makes taps open the viewer again.
            imageAdapter.clearSelection();
            actionMode = null;
        }


    }
}
