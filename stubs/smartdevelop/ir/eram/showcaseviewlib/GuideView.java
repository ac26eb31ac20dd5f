// Stand-in for ShowCaseView (not served here): a plain help overlay. show() lays a dimmed layer over the
// activity with a title and text box beside the target view; a touch (dismiss type "anywhere") or dismiss()
// removes it and tells the GuideListener.
package smartdevelop.ir.eram.showcaseviewlib;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;
import smartdevelop.ir.eram.showcaseviewlib.config.Gravity;
import smartdevelop.ir.eram.showcaseviewlib.listener.GuideListener;

public class GuideView extends FrameLayout {

    private final View mTarget;
    private final LinearLayout mBox;
    private final DismissType mDismissType;
    private final GuideListener mListener;
    private boolean mShowing;

    private GuideView(Context context, Builder b) {
        super(context);
        mTarget = b.target;
        mDismissType = b.dismissType;
        mListener = b.listener;
        // The overlay here only dims the whole window, whereas the library's guide view also
        // leaves the target visible through a highlighted cut-out and draws an indicator line to
        // the message.
        setBackgroundColor(Color.argb(170, 0, 0, 0));
        setClickable(true);

        mBox = new LinearLayout(context);
        mBox.setOrientation(LinearLayout.VERTICAL);
        mBox.setBackgroundColor(Color.WHITE);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        mBox.setPadding(pad, pad, pad, pad);
        if (b.title != null) mBox.addView(text(context, b.title, b.titleSize));
        if (b.content != null) mBox.addView(text(context, b.content, b.contentSize));
        addView(mBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private static TextView text(Context context, String s, int sizeSp) {
        TextView t = new TextView(context);
        t.setText(s);
        t.setTextColor(Color.BLACK);
        if (sizeSp > 0) t.setTextSize(sizeSp);
        return t;
    }

    private static Activity activity(Context c) {
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    public void show() {
        Activity a = activity(getContext());
        if (a == null || mShowing) return;
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mShowing = true;
        updateGuideViewLocation();
    }

    /** Puts the text box below the target, or above it if the target sits in the lower half. */
    public void updateGuideViewLocation() {
        if (mTarget == null) return;
        post(() -> {
            int[] loc = new int[2];
            mTarget.getLocationInWindow(loc);
            int below = loc[1] + mTarget.getHeight();
            boolean lowerHalf = below > getHeight() / 2 && getHeight() > 0;
            mBox.setY(lowerHalf ? Math.max(0, loc[1] - mBox.getHeight()) : below);
        });
    }

    public void dismiss() {
        if (!mShowing) return;
        mShowing = false;
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
        if (mListener != null) mListener.onDismiss(mTarget);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDismissType == DismissType.anywhere && event.getActionMasked() == MotionEvent.ACTION_UP) {
            performClick();
            dismiss();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public static class Builder {
        private final Context context;
        private View target;
        private String title;
        private String content;
        private int titleSize;
        private int contentSize;
        private Gravity gravity = Gravity.auto;
        private DismissType dismissType = DismissType.anywhere;
        private GuideListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTargetView(View view) {
            target = view;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentText(String text) {
            content = text;
            return this;
        }

        public Builder setTitleTextSize(int sizeSp) {
            titleSize = sizeSp;
            return this;
        }

        public Builder setContentTextSize(int sizeSp) {
            contentSize = sizeSp;
            return this;
        }

        /**
         * The gravity is stored but never read in this stub, whereas the library uses it to place
         * the message relative to the target.
         */
        public Builder setGravity(Gravity gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setDismissType(DismissType type) {
            dismissType = type;
            return this;
        }

        public Builder setGuideListener(GuideListener listener) {
            this.listener = listener;
            return this;
        }

        public GuideView build() {
            return new GuideView(context, this);
        }
    }
}
