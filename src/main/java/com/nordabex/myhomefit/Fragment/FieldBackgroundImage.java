/*
 * Fills one image view with a background picture chosen from the active hometrainer: pic_river
 * when isRower() holds, pic_street otherwise, and nothing when no hometrainer is active. Glide
 * loads the picture without disk caching and center-crops it. A custom target then sets the
 * drawable as the view's background and not as its image content. Any exception thrown while the
 * load is being started is logged, and the fragment still returns its view without a picture. The
 * hometrainer is read each time the view is built, so a change shows only after the view is
 * recreated.
 */
package com.nordabex.myhomefit.Fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;

////////////////////////////////////////////////////////////////////////////////////////////////////
public class FieldBackgroundImage extends Fragment {

    /**
     * The argument bundle stays empty; the fragment takes everything it needs from AktivSettings
     * when its view is built.
     */
    public static FieldBackgroundImage newInstance() {
        FieldBackgroundImage fragment = new FieldBackgroundImage();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    // Variable
    private Context context;

    /**
     * The framework needs this public no-argument constructor to recreate the fragment, so data
     * must not be passed through constructors.
     */
    public FieldBackgroundImage() { }

    @Override
    public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Hometrainer aktivHometrainer = AktivSettings.getInstance().getAktivHometrainer();

        View rootView = inflater.inflate(R.layout.fragment_field_backgroundimage, container, false);

        AppCompatImageView imageView = rootView.findViewById(R.id.imageView);

        // With no active hometrainer no request starts, and the image view keeps whatever its
        // layout defines.
        if ( aktivHometrainer != null ) {
            if ( aktivHometrainer.isRower() ) {
                try {
                    // Glide.with(rootView) ties the request to the lifecycle of the view's host,
                    // so the request is cleared when that host is destroyed.
                    Glide.with(rootView)
                            .load(R.drawable.pic_river)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .centerCrop()
                            .into(new CustomTarget<Drawable>() {
                                @Override
                                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                    // Setting the background lets the drawable fill the view
                                    // behind any image content, instead of replacing that content.
                                    imageView.setBackground(resource);
                                }

                                // The empty body means a cleared request leaves the last
                                // background in place rather than resetting it.
                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {
                                }
                            });
                } catch (Exception e) {
                    // Only the message is logged, and it can be null for exceptions that carry
                    // none.
                    MyLog.error( e.getMessage());
                }
            } else {
                try {
                    Glide.with(rootView)
                            .load(R.drawable.pic_street)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .centerCrop()
                            .into(new CustomTarget<Drawable>() {
                                @Override
                                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                    imageView.setBackground(resource);
                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {
                                }
                            });
                } catch (Exception e) {
                    MyLog.error( e.getMessage());
                }
            }
        }

        return rootView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach( context );
        this.context = context;
    }
}
