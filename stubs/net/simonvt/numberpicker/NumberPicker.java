// Stand-in for net.simonvt.numberpicker.NumberPicker (android-numberpicker 1.0.0, served only as an apklib): the library back-ports the platform picker, so this is the platform android.widget.NumberPicker under the library's name.
package net.simonvt.numberpicker;

import android.content.Context;
import android.util.AttributeSet;

public class NumberPicker extends android.widget.NumberPicker {

    public NumberPicker(Context context) {
        super(context);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
