/*
 * Shows one image full-screen with Glide and offers share and delete. onCreate reads the "from"
 * extra: for "gallery" it takes the path from Creat_Image_Folder.imagePaths at the given position;
 * otherwise it uses "filepath" and hides delete. When online, it loads an interstitial ad. The
 * delete button shows that ad if it has loaded, and dismissing the ad opens the confirmation. If
 * no ad has loaded, confirmDelete opens the confirmation directly. Confirming a gallery image
 * deletes the file, removes its entry from imagePaths and relaunches the grid; any other source
 * removes the MediaStore row and finishes.
 */
package com.mivanix.screenshotcapture.views;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.mivanix.screenshotcapture.R;
import com.mivanix.screenshotcapture.activities.Start_Application_Activity;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.io.File;
import java.io.IOException;

/**
 * Full-screen view of one image with share and delete. "from" = "gallery" means the path comes
 * from Creat_Image_Folder.imagePaths by position. Any other value takes the path from the
 * "filepath" extra and hides delete.
 */
public class Display_Imgview_Create extends AppCompatActivity {

    /**
     * For gallery images this is the "category" extra, which is passed back to the grid. Otherwise
     * it holds the same path as filePath.
     */
    String category;
    private String filePath;
    /**
     * Index into Creat_Image_Folder.imagePaths. It is used to load the image and to remove the
     * entry after a delete.
     */
    int position;
    DisplayMetrics screenMetrics;
    ImageView backgroundImage;
    private LinearLayout shareButton;
    private String source;
    private LinearLayout removeButton;
    /**
     * Stays null when onCreate found no network, so every use checks for null.
     */
    private InterstitialAd interstitialAd;

    /**
     * Deletes MediaStore rows whose "_data" column equals the file's path. The canonical path is
     * tried first, with symbolic links resolved. If that can't be computed, the absolute path is
     * used. If nothing matched and the two paths differ, the absolute path is tried as well, so a
     * row stored under either form is removed.
     */
    public static void deleteFileFromMediaStore(ContentResolver resolver, File file) {
        String filePath;
        try {
            filePath = file.getCanonicalPath();
        } catch (IOException e) {
            filePath = file.getAbsolutePath();
        }
        Uri contentUri = MediaStore.Files.getContentUri("external");
        int filesDeleted = resolver.delete(contentUri, "_data=?", new String[]{filePath});

        if (filesDeleted == 0 && !file.getAbsolutePath().equals(filePath)) {
            resolver.delete(contentUri, "_data=?", new String[]{
                    file.getAbsolutePath()
            });
        }
    }

    public void confirmDelete() {
        final Dialog dialog = new Dialog(Display_Imgview_Create.this);
        dialog.setContentView(R.layout.remove_alert_img);
        // Unlike the grid's delete dialog, back or an outside touch cancels this one.
        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.findViewById(R.id.yes_btn_click_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (source.equals("gallery")) {
                    File file = new File(filePath);
                    // If the file is already gone, nothing happens and the viewer stays open.
                    if (file.exists()) {
                        file.delete();
                        // Removes the entry so that imagePaths keeps matching the files until the
                        // relaunched grid reads the folder again.
                        Creat_Image_Folder.imagePaths.remove(position);
                        Intent intent = new Intent(Display_Imgview_Create.this, Creat_Image_Folder.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("category", category);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    deleteFileFromMediaStore(getContentResolver(), new File(filePath));
                    // Closes the viewer with no transition animation.
                    overridePendingTransition(0, 0);
                    finish();
                }
            }
        });
        dialog.findViewById(R.id.no_btn_click_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();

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
        finish();
        // Only asks the runtime to collect garbage after closing; it does not force a collection.
        System.gc();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.img_remove_and_share);

        if (Start_Application_Activity.isNetworkAvailable(this)) {
            // The interstitial is created and loaded only when the network check passes, so
            // interstitialAd is null offline.
            interstitialAd = new InterstitialAd(this, "IMG_16_9_APP_INSTALL#YOUR_PLACEMENT_ID");

            InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    // The ad is shown only from the remove button, so closing it carries on to the
                    // delete confirmation.
                    confirmDelete();
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                }

                @Override
                public void onAdLoaded(Ad ad) {
                }

                @Override
                public void onAdClicked(Ad ad) {
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }
            };

            interstitialAd.setAdListener(interstitialAdListener);
            interstitialAd.loadAd();
        }

        setupToolbar();
        backgroundImage = findViewById(R.id.card_display_bg_img);
        shareButton = findViewById(R.id.ll_uplode_img_display);
        removeButton = findViewById(R.id.ll_remove_btn);
        screenMetrics = getApplicationContext().getResources().getDisplayMetrics();
        int screenWidth = screenMetrics.widthPixels;
        int screenHeight = screenMetrics.heightPixels;

        Intent intent = getIntent();
        // Callers must supply extras with "from". getExtras() and source are used without null
        // checks.
        source = intent.getExtras().getString("from");
        if (source.equals("gallery")) {
            // getInt gives 0 if "position" is absent.
            position = intent.getExtras().getInt("position");
            category = intent.
                    getExtras().
                    getString("category");
            // position must still be a valid index into imagePaths when this activity starts.
            filePath = Creat_Image_Folder.imagePaths.get(position);
            Glide.with(this).load(new File(filePath)).into(backgroundImage);
        } else {
            // Images from outside the gallery can be shared but not deleted here.
            removeButton.setVisibility(View.GONE);
            category = intent.getExtras().getString("filepath");
            filePath = category;
            Glide.with(this).load(new File(filePath)).into(backgroundImage);

        }

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share("image/*");
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the ad only once it has loaded; otherwise the confirmation opens at once.
                if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                    interstitialAd.show();
                } else {
                    confirmDelete();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The interstitial holds this activity; it is only made when online.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            System.gc();
        }
        return super.onOptionsItemSelected(item);
    }

    public void share(String media_type) {
        File file = new File(filePath);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(media_type);

        Uri fileUri;
        // Above LOLLIPOP_MR1, so from API 23, the file is shared through the FileProvider with
        // authority package name plus ".provider". Older versions send a file URI.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            fileUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
        } else {
            fileUri = Uri.fromFile(file);
        }

        // The app chosen to take the send gets read and write access to the content URI, for as
        // long as it uses the intent. Without the grant, it could not open the file.
        shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        // The chooser lets the user pick the receiving app each time.
        startActivity(Intent.createChooser(shareIntent, "Share to"));
    }

    /**
     * The up arrow uses a custom drawable and leads to onOptionsItemSelected's home branch.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.screen_tolbar_heder);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Image Viewer");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.priview_btn);
        toolbar.setTitleTextColor(Color.WHITE);
    }
}
