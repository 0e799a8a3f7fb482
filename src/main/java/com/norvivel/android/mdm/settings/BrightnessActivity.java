/*
 * Shows a slider that writes the system screen brightness directly. When the screen opens, the
 * current brightness is read into the slider. Every slider event then switches brightness to
 * manual mode and stores the clamped slider value. A switch shows or hides the content panel, and
 * a close button finishes the activity. Failures while writing settings appear as toasts instead
 * of being thrown.
 */
package com.norvivel.android.mdm.settings;

import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.mdm.kiosk.LayoutIds;
import app.mdm.kiosk.ViewIds;

public class BrightnessActivity extends AppCompatActivity
{
    private ImageButton closeButton;
    // Seekbar to adjust brightness
    private SeekBar brightnessSeekBar;
    /**
     * Re-entry guard for applyBrightness. The finally block resets it, so it only blocks a nested
     * call made during the two settings writes.
     */
    private boolean isApplying;

    private void applyBrightness() {
        try {
            // Progress outside 0..255 is pinned to the nearest bound. For example, 300 becomes 255
            // and -5 becomes 0.
            int brightness = clampBrightness(0, 255, brightnessSeekBar.getProgress());

            if (isApplying) {
                return;
            }

            isApplying = true;

            // Turns off automatic brightness before writing the level, so the written level is the
            // one the screen uses.
            Settings.System.putInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

            Settings.System.putInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS,
                    brightness);
        }
        catch (Throwable t) {
            // Catches every throwable, including the SecurityException raised when the app may not
            // write system settings, and reports it in a long toast.
            Toast.makeText(this,"ERROR:" + t.getMessage(), Toast.LENGTH_LONG).show();
        }
        finally {
            isApplying = false;
        }
    }

    /**
     * Returns min when current is below it, otherwise the smaller of current and max. The result
     * stays in range only when min <= max.
     */
    private int clampBrightness(int min, int max, int current) {
        return   (current < min) ? min : Math.min(current, max);

    }

    LinearLayout contentLayout;

    private void onCloseClicked(android.view.View v) {
        runSafely( ()->{
            finish();
        });
    }

    /**
     * Unchecked uses GONE, so the panel takes no space. The switch's initial state is not applied
     * here; it takes effect only after the switch changes.
     */
    private void onToggleChanged(android.widget.CompoundButton button, boolean isChecked) {
        if (isChecked) {
            contentLayout.setVisibility(android.view.View.VISIBLE);
        }
        else {
            contentLayout.setVisibility(android.view.View.GONE);
        }
    }

    /**
     * Runs the action and turns any throwable into a short toast, so a click handler cannot crash
     * the activity.
     */
    private void runSafely(Runnable action) {
        try {
            action.run();
        } catch (Throwable t) {
            Toast.makeText(getApplicationContext(), t.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because the platform rejects window features once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (getSupportActionBar() != null) getSupportActionBar().hide();

        setContentView(LayoutIds.activityBrightness);

        brightnessSeekBar = findViewById(ViewIds.brightnessSeekBar);
        SwitchCompat toggleSwitch = findViewById(ViewIds.brightnessSwitch);
        contentLayout = findViewById(ViewIds.contentLayout);

        closeButton = findViewById(ViewIds.closeButton);
        closeButton.setOnClickListener( (v)-> {
            onCloseClicked(v);
        });

        toggleSwitch.setOnCheckedChangeListener( (b, isChecked) -> {
            onToggleChanged(b, isChecked);
        });

        // Reading fails when the setting is absent. The slider then keeps its layout default.
        try {
            int current = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            brightnessSeekBar.setProgress(current);
        } catch (Exception e) {

        }

        // Attached after the initial setProgress, so loading the stored value does not write it
        // straight back.
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                BrightnessActivity.this.applyBrightness();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                BrightnessActivity.this.applyBrightness();
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                BrightnessActivity.this.applyBrightness();
            }
        });

    }
}
