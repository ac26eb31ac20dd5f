// Stand-in for the colour picker (com.flask.colorpicker, not served here): told the colour picked on OK.
package com.flask.colorpicker.builder;

import android.content.DialogInterface;

public interface ColorPickerClickListener {
    void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors);
}
