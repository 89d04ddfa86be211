/*
 * List adapter for a sound-choice dialog. Each row holds a radio button, a label from options and
 * a preview icon. The preview icon plays one of three bundled sounds, picked by row position. The
 * checked row comes from the saved "soundSelection" preference until the user picks a row; after
 * that, selectedPosition decides. Each pick optionally plays a tick sound, calls the hosting
 * activity's onSave, which must implement OnSoundSaveListener, and redraws the list so only the
 * picked row stays checked.
 */
package com.mivanix.screenshotcapture.views;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mivanix.screenshotcapture.R;

public class SoundSelectionAdapter extends ArrayAdapter<String> {
    private String[] options;
    /**
     * Overwritten on every getView call, so it holds the radio button of the row inflated last.
     */
    private RadioButton selectedRadio;
    private Activity activity;
    private SharedPreferences preferences;
    /**
     * Shared by the previews and the tick sound, and replaced on each play.
     */
    private MediaPlayer mediaPlayer;
    /**
     * -1 means no row has been picked in this adapter yet.
     */
    private int selectedPosition=-1;
    /**
     * Once true, selectedPosition instead of the saved preference decides which row is checked.
     */
    private boolean userSelected = false;

    /**
     * textViewResourceId goes only to the superclass. getView inflates its own row layout.
     */
    public SoundSelectionAdapter(Activity activity, int textViewResourceId, String[] options) {
        super(activity, textViewResourceId, options);
        this.activity = activity;
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        this.options = options;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = activity.getLayoutInflater();

        // A new row is inflated on every call and convertView is not reused, so each row starts
        // unchecked with no listeners.
        View row = inflater.inflate(R.layout.volume_dilog_display, parent, false);
        row.setBackgroundColor(Color.WHITE);

        selectedRadio = row.findViewById(R.id.screenshort_click_btn);
        final ImageView play_pause = row.findViewById(R.id.screenshort_img);
        TextView textView = row.findViewById(R.id.screenshort_text);

        textView.setText(options[position]);
        play_pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                play_pause.setImageResource(R.drawable.stope_btn);
                // Only positions 0 to 2 have a preview sound. The icon shows stop while playing
                // and returns to start on completion, when the player is released.
                if (position == 0) {
                    mediaPlayer = MediaPlayer.create(activity, R.raw.screen_shot_sound);
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            play_pause.setImageResource(R.drawable.start_btn);
                            mp.release();
                        }
                    });
                } else if (position == 1) {
                    mediaPlayer = MediaPlayer.create(activity, R.raw.camera_shutter_click);
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            play_pause.setImageResource(R.drawable.start_btn);
                            mp.release();
                        }
                    });
                } else if (position == 2) {
                    mediaPlayer = MediaPlayer.create(activity, R.raw.camera_click);
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            play_pause.setImageResource(R.drawable.start_btn);
                            mp.release();
                        }
                    });
                }
                mediaPlayer.start();
            }
        });

        // Defaults to row 0 when no sound has been saved.
        int savedSoundSelection = preferences.getInt("soundSelection", 0);
        // Before any pick, only the saved row is checked. After one, only selectedPosition is
        // checked. For example, with 2 saved, row 2 starts checked. After the user taps row 0, the
        // redraw checks row 0 and unchecks row 2.
        if (userSelected) {
            selectedRadio.setChecked(position == selectedPosition);
        } else if (position == savedSoundSelection) {
            selectedRadio.setChecked(true);
        }

        // The listener is attached after setChecked, so the initial check state does not fire it
        // or trigger onSave.
        selectedRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // A tick plays on each change when the "knock" preference is on. It is off by
                // default when never set.
                if (isKnockSoundEnabled()) {
                    mediaPlayer = MediaPlayer.create(activity, R.raw.clocktick1);
                    mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                    mediaPlayer.start();
                }

                selectedPosition=position;
                userSelected = true;
                ((OnSoundSaveListener) activity).onSave(selectedPosition, (RadioButton) compoundButton);
                // Redraws every row so that the check state follows the new selectedPosition.
                notifyDataSetChanged();
            }
        });
        return row;
    }


    /**
     * Receives the picked row position and the radio button that changed.
     */
    public interface OnSoundSaveListener {
        void onSave(int selectedSound, RadioButton selectedRadio);
    }

    /**
     * The preference is read on every change, so toggling it takes effect without rebuilding the
     * adapter.
     */
    private boolean isKnockSoundEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean("knock", false);
    }

}
