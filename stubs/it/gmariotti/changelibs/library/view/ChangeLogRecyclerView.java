// Stand-in for the changelog library's view (changeloglib; the served AAR is built on the unserved support
// library): a plain text view that shows the text its layout gives it.
package it.gmariotti.changelibs.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class ChangeLogRecyclerView extends TextView {
    public ChangeLogRecyclerView(Context context) {
        super(context);
    }

    public ChangeLogRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChangeLogRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
