/*
 * Preference whose row shows an image and a text from resource ids stored through its setters;
 * each bind looks up the row's views with ids text and image and applies both.
 */
package com.nordabex.myhomefit.Preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.nordabex.myhomefit.R;

public class ImageViewPreference extends Preference {

    private int imageRes;
    private int textStr;
    private AppCompatTextView textView;
    private AppCompatImageView imageView;
    View.OnClickListener imageClickListener;

    public ImageViewPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        textView = (AppCompatTextView) holder.findViewById(R.id.text);
        imageView = (AppCompatImageView) holder.findViewById(R.id.image);
        imageView.setImageResource(imageRes);
        // setText(int) looks the id up as a string resource, so setTextStr needs a valid id before
        // the row is first bound.
        textView.setText(textStr);

    }

    public void setImageClickListener (View.OnClickListener imageClickListener){
        this.imageClickListener = imageClickListener;
    }

    /**
     * Read only in onBindViewHolder, so a change shows on the next bind.
     */
    public void setImageRes(int imageRes){
        this.imageRes = imageRes;
    }

    public void setTextStr(int textStr) {
        this.textStr = textStr;
    }


}
