// Stand-in for KProgressHUD (not served here): a plain progress dialog (spinner and label) with the
// chained settings the app uses.
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class KProgressHUD {

    public enum Style { SPIN_INDETERMINATE }

    private final Context mContext;
    private Style mStyle = Style.SPIN_INDETERMINATE;
    private boolean mCancellable;
    private int mAnimationSpeed = 1;
    private float mDimAmount;
    private String mLabel;
    private Dialog mDialog;
    private TextView mLabelView;

    private KProgressHUD(Context context) {
        mContext = context;
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    public KProgressHUD setStyle(Style style) {
        // The style is stored but never read, so show() always builds the same spinner.
        mStyle = style;
        return this;
    }

    public KProgressHUD setCancellable(boolean cancellable) {
        mCancellable = cancellable;
        return this;
    }

    public KProgressHUD setAnimationSpeed(int speed) {
        // The speed is stored but never read, unlike the library, where it changes how fast the
        // spinner turns.
        mAnimationSpeed = speed;
        return this;
    }

    public KProgressHUD setDimAmount(float dimAmount) {
        mDimAmount = dimAmount;
        return this;
    }

    public KProgressHUD setLabel(String label) {
        mLabel = label;
        if (mLabelView != null) mLabelView.setText(label);
        return this;
    }

    public KProgressHUD show() {
        if (mDialog == null) {
            mDialog = new Dialog(mContext);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout box = new LinearLayout(mContext);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setGravity(Gravity.CENTER);
            box.setBackgroundColor(Color.argb(200, 0, 0, 0));
            int pad = (int) (16 * mContext.getResources().getDisplayMetrics().density);
            box.setPadding(pad, pad, pad, pad);
            box.addView(new ProgressBar(mContext));
            mLabelView = new TextView(mContext);
            mLabelView.setTextColor(Color.WHITE);
            box.addView(mLabelView);
            mDialog.setContentView(box);
            Window w = mDialog.getWindow();
            if (w != null) {
                w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // The dim amount is applied only when the dialog is first built, so a later
                // setDimAmount() call does not change a dialog that already exists.
                w.setDimAmount(mDimAmount);
            }
        }
        mDialog.setCancelable(mCancellable);
        mLabelView.setText(mLabel);
        if (!mDialog.isShowing()) mDialog.show();
        return this;
    }

    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    public void dismiss() {
        if (isShowing()) mDialog.dismiss();
    }
}
