// Stand-in for MPAndroidChart (not served here): a data set drawn as a line.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet extends IDataSet<Entry> {
    void setDrawFilled(boolean filled);

    boolean isDrawFilledEnabled();
}
