/*
 * Applies a fixed Typeface to text for both drawing and measuring. It keeps any bold or italic
 * that the paint's previous typeface had but the new one lacks by faking that style on the paint.
 */
package com.privodex.customtypeface;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class CustomTypefaceSpan extends TypefaceSpan {
    private final Typeface typeface;

    public CustomTypefaceSpan(String family, Typeface typeface) {
        super(family);
        this.typeface = typeface;
    }

    @Override public void updateDrawState(TextPaint ds) {
        applyTypefaceStyle(ds, typeface);
    }

    @Override public void updateMeasureState(TextPaint paint) {
        applyTypefaceStyle(paint, typeface);
    }

    private static void applyTypefaceStyle(Paint paint, Typeface tf) {
        Typeface old = paint.getTypeface();
        int oldStyle = old != null ? old.getStyle() : 0;
        // These are the bits set in the old style but not in tf. For example, an old BOLD_ITALIC
        // (3) with tf ITALIC (2) gives 1, so only bold is faked. A null old typeface counts as
        // style 0 and fakes nothing. tf must be non-null because its style is read.
        int fake = oldStyle & ~tf.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((fake & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(tf);
    }
}
