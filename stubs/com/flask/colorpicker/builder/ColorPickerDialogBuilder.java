// Stand-in for the colour picker (com.flask.colorpicker, not served here): builds a dialog with a plain
// colour wheel (ColorPickerView) and a lightness slider; OK hands the picked colour to the listener.
package com.flask.colorpicker.builder;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.flask.colorpicker.ColorPickerView;

public class ColorPickerDialogBuilder {
    private final AlertDialog.Builder mBuilder;
    private final ColorPickerView mPicker;
    private final SeekBar mLightness;

    private ColorPickerDialogBuilder(Context context) {
        mBuilder = new AlertDialog.Builder(context);
        mPicker = new ColorPickerView(context);
        mLightness = new SeekBar(context);
        mLightness.setMax(100);
        mLightness.setVisibility(SeekBar.GONE);
        mLightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) mPicker.setLightness(progress / 100f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, 0);
        layout.addView(mPicker);
        layout.addView(mLightness);
        mBuilder.setView(layout);
    }

    public static ColorPickerDialogBuilder with(Context context) {
        return new ColorPickerDialogBuilder(context);
    }

    public ColorPickerDialogBuilder setTitle(String title) {
        mBuilder.setTitle(title);
        return this;
    }

    public ColorPickerDialogBuilder initialColor(int color) {
        mPicker.setColor(color);
        mLightness.setProgress(Math.round(mPicker.getLightness() * 100));
        return this;
    }

    public ColorPickerDialogBuilder lightnessSliderOnly() {
        mLightness.setVisibility(SeekBar.VISIBLE);
        return this;
    }

    /**
     * The type is ignored and the plain wheel is always used, whereas the library switches its
     * renderer by this type.
     */
    public ColorPickerDialogBuilder wheelType(ColorPickerView.WHEEL_TYPE type) {
        return this;
    }

    /** Number of hue sectors of the wheel. */
    public ColorPickerDialogBuilder density(int density) {
        mPicker.setDensity(density);
        return this;
    }

    public ColorPickerDialogBuilder setPositiveButton(int textRes, ColorPickerClickListener listener) {
        mBuilder.setPositiveButton(textRes, (dialog, which) -> {
            int color = mPicker.getSelectedColor();
            // allColors holds just the picked colour here, whereas the library passes its whole
            // array of colour slots.
            listener.onClick(dialog, color, new Integer[]{color});
        });
        return this;
    }

    public ColorPickerDialogBuilder setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
        mBuilder.setNegativeButton(textRes, listener);
        return this;
    }

    public AlertDialog build() {
        return mBuilder.create();
    }
}
