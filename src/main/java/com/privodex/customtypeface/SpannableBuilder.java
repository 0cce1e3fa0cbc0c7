/*
 * Static helpers that join text parts into a SpannableString and mark ranges with caller-supplied
 * TypefaceSpans and with TextAppearanceSpans built from style resources, so one TextView can show
 * differently styled segments. Each range boundary is a running sum of the input parts' lengths,
 * or the length of a string resource. Typeface spans are set inclusive-inclusive and appearance
 * spans mostly exclusive-exclusive. One method instead writes two colored strings straight into a
 * TextView.
 */
package com.privodex.customtypeface;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.TypefaceSpan;
import android.widget.TextView;

import unnamed.R;

public class SpannableBuilder {

    /**
     * Joins the parts with a newline. firstPart gets titleSpan and the title_text appearance.
     * Everything from firstPart.length() to the end, including the newline, gets normalSpan and
     * the appearanceId appearance. For example, "Ab" and "cde" give "Ab\ncde" (6 chars), styled as
     * [0,2) and [2,6).
     */
    public static SpannableString buildTwoLineSpannable(Context context, String firstPart, String secondPart, TypefaceSpan titleSpan, TypefaceSpan normalSpan, int appearanceId) {
        SpannableString string = new SpannableString(firstPart + "\n" + secondPart);
        string.setSpan(titleSpan, 0, firstPart.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        string.setSpan(normalSpan, firstPart.length(), (firstPart + "\n"+ secondPart).length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        string.setSpan(new TextAppearanceSpan(context, R.style.title_text), 0, firstPart.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(new TextAppearanceSpan(context, appearanceId), firstPart.length(), (firstPart + "\n"+ secondPart).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return string;
    }

    /**
     * The whole text is wrapped in titleSpan, and only part2 and part4 get the emphasis_text
     * appearance; parts 1, 3 and 5 take whatever the TextView supplies. For example, lengths
     * 2,3,1,4,2 give emphasis on [2,5) and [6,10).
     */
    public static SpannableString buildFiveSegmentSpannable(Context context, String part1, String part2, String part3, String part4, String part5, TypefaceSpan titleSpan) {
        SpannableString string = new SpannableString(part1 + part2 + part3 + part4 + part5);
        string.setSpan(titleSpan, 0, string.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        string.setSpan(new TextAppearanceSpan(context, R.style.emphasis_text), part1.length(), (part1+part2).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(new TextAppearanceSpan(context, R.style.emphasis_text), (part1+part2+part3).length(), (part1+part2+part3+part4).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return string;
    }

    /**
     * There is no separator between the parts. Both ranges get the same inline_text appearance, so
     * the two parts differ only by their typeface spans.
     */
    public static SpannableString buildConcatenatedSpannable(Context context, String firstPart, String secondPart, TypefaceSpan titleSpan, TypefaceSpan normalSpan) {
        SpannableString string = new SpannableString(firstPart + secondPart);
        string.setSpan(titleSpan, 0, firstPart.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        string.setSpan(normalSpan, firstPart.length(), (firstPart + secondPart).length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        string.setSpan(new TextAppearanceSpan(context, R.style.inline_text), 0, firstPart.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(new TextAppearanceSpan(context, R.style.inline_text), firstPart.length(), (firstPart + secondPart).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return string;
    }

    /**
     * Sets exactly the same spans as buildTwoLineSpannable for the same arguments.
     */
    public static SpannableString buildStackedSpannable(Context context, String firstPart, String secondPart, TypefaceSpan titleSpan, TypefaceSpan normalSpan, int appearanceId) {
        SpannableString string = new SpannableString(firstPart + "\n" + secondPart);
        string.setSpan(titleSpan, 0, firstPart.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        string.setSpan(normalSpan, firstPart.length(), (firstPart + "\n" + secondPart).length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        string.setSpan(new TextAppearanceSpan(context, R.style.title_text), 0, firstPart.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(new TextAppearanceSpan(context, appearanceId), firstPart.length(), (firstPart + "\n"+ secondPart).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return string;
    }

    /**
     * Also sets exactly the same spans as buildTwoLineSpannable for the same arguments.
     */
    public static SpannableString buildLabeledTwoLineSpannable(Context context, String firstPart, String secondPart, TypefaceSpan titleSpan, TypefaceSpan normalSpan, int appearanceId) {
        SpannableString string = new SpannableString(firstPart + "\n" + secondPart);
        string.setSpan(titleSpan, 0, firstPart.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        string.setSpan(normalSpan, firstPart.length(), (firstPart + "\n" + secondPart).length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        string.setSpan(new TextAppearanceSpan(context, R.style.title_text), 0, firstPart.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(new TextAppearanceSpan(context, appearanceId), firstPart.length(), (firstPart + "\n" + secondPart).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return string;
    }

    /**
     * The text is newline-joined like the two-line builders, but the appearances are the fixed
     * labeled_title_text and labeled_body_text styles rather than a caller-chosen id.
     */
    public static SpannableString buildLabeledConcatenatedSpannable(Context context, String firstPart, String secondPart, TypefaceSpan titleSpan, TypefaceSpan normalSpan) {
        SpannableString string = new SpannableString(firstPart + "\n" + secondPart);
        string.setSpan(titleSpan, 0, firstPart.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        string.setSpan(normalSpan, firstPart.length(), (firstPart + "\n" + secondPart).length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        string.setSpan(new TextAppearanceSpan(context, R.style.labeled_title_text), 0, firstPart.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(new TextAppearanceSpan(context, R.style.labeled_body_text), firstPart.length(), (firstPart + "\n" + secondPart).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return string;
    }

    /**
     * The separator is two spaces, and they are counted into the second range. For example, "Ab"
     * and "cd" give "Ab  cd", with title spans on [0,2) and body spans on [2,6).
     */
    public static SpannableString buildDoubleSpacedSpannable(Context context, String firstPart, String secondPart, TypefaceSpan titleSpan, TypefaceSpan normalSpan) {
        String strConcat = firstPart + "  " + secondPart;
        SpannableString string = new SpannableString(strConcat);
        string.setSpan(titleSpan, 0, firstPart.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        string.setSpan(normalSpan, firstPart.length(), strConcat.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        string.setSpan(new TextAppearanceSpan(context, R.style.spaced_title_text), 0, firstPart.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(new TextAppearanceSpan(context, R.style.spaced_body_text), firstPart.length(), strConcat.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return string;
    }

    /**
     * Same layout as buildTwoLineSpannable, but both appearances come from the caller:
     * appearanceId1 for the first part, and appearanceId2 for the newline plus the second part.
     */
    public static SpannableString buildTwoLineSpannableWithSizes(Context context, String firstPart, String secondPart, TypefaceSpan titleSpan, TypefaceSpan normalSpan, int appearanceId1, int appearanceId2) {
        SpannableString string = new SpannableString(firstPart + "\n" + secondPart);
        string.setSpan(titleSpan, 0, firstPart.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        string.setSpan(normalSpan, firstPart.length(), (firstPart + "\n"+ secondPart).length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        string.setSpan(new TextAppearanceSpan(context, appearanceId1), 0, firstPart.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(new TextAppearanceSpan(context, appearanceId2), firstPart.length(), (firstPart + "\n"+ secondPart).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return string;
    }

    /**
     * string.length() equals (firstPart + "\n" + secondPart).length(), so these ranges match
     * buildTwoLineSpannable's.
     */
    public static SpannableString buildTwoLineEndSpannable(Context context, String firstPart, String secondPart, TypefaceSpan titleSpan, TypefaceSpan normalSpan, int appearanceId) {
        SpannableString string = new SpannableString(firstPart + "\n" + secondPart);
        string.setSpan(titleSpan, 0, firstPart.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        string.setSpan(normalSpan, firstPart.length(), string.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        string.setSpan(new TextAppearanceSpan(context, R.style.title_text), 0, firstPart.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(new TextAppearanceSpan(context, appearanceId), firstPart.length(), string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return string;
    }

    /**
     * The whole text gets titleSpan. Appearances then alternate: parts 1 and 2 together form one
     * segment_text range, part3 gets segment_highlight_text, part4 gets segment_text, and so on
     * until part9 is highlighted. Each boundary is the running sum of part lengths; for example,
     * lengths 1,1,2 put the first highlight on [2,4).
     */
    public static SpannableString buildNineSegmentSpannable(Context context, String part1, String part2, String part3, String part4, String part5, String part6, String part7, String part8, String part9, TypefaceSpan titleSpan) {
        SpannableString string = new SpannableString(part1 + part2 + part3 + part4 + part5 + part6 + part7 + part8 + part9);
        string.setSpan(titleSpan, 0, string.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        string.setSpan(new TextAppearanceSpan(context, R.style.segment_text), 0, part1.length()+part2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(new TextAppearanceSpan(context, R.style.segment_highlight_text), part1.length()+part2.length(), part1.length()+part2.length()+part3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(new TextAppearanceSpan(context, R.style.segment_text), part1.length()+part2.length()+part3.length(), part1.length()+part2.length()+part3.length()+part4.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(new TextAppearanceSpan(context, R.style.segment_highlight_text), part1.length()+part2.length()+part3.length()+part4.length(), part1.length()+part2.length()+part3.length()+part4.length()+part5.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(new TextAppearanceSpan(context, R.style.segment_text), part1.length()+part2.length()+part3.length()+part4.length()+part5.length(), part1.length()+part2.length()+part3.length()+part4.length()+part5.length()+part6.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(new TextAppearanceSpan(context, R.style.segment_highlight_text), part1.length()+part2.length()+part3.length()+part4.length()+part5.length()+part6.length(), part1.length()+part2.length()+part3.length()+part4.length()+part5.length()+part6.length()+part7.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The last two appearance spans use inclusive-inclusive flags, unlike the earlier
        // exclusive-exclusive ones, so they differ when the text is copied into an editable buffer
        // and typed into at their edges.
        string.setSpan(new TextAppearanceSpan(context, R.style.segment_text), part1.length()+part2.length()+part3.length()+part4.length()+part5.length()+part6.length()+part7.length(), part1.length()+part2.length()+part3.length()+part4.length()+part5.length()+part6.length()+part7.length()+part8.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        string.setSpan(new TextAppearanceSpan(context, R.style.segment_highlight_text), part1.length()+part2.length()+part3.length()+part4.length()+part5.length()+part6.length()+part7.length()+part8.length(), part1.length()+part2.length()+part3.length()+part4.length()+part5.length()+part6.length()+part7.length()+part8.length()+part9.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return string;
    }

    /**
     * The split point is the length of the split_header string resource, not anything measured in
     * firstPart. firstPart is therefore expected to start with that header and be at least as
     * long, or setSpan throws IndexOutOfBoundsException.
     */
    public static SpannableString buildSplitSpannable(Context context, String firstPart, TypefaceSpan titleSpan, TypefaceSpan normalSpan) {
        SpannableString string = new SpannableString(firstPart);
        string.setSpan(titleSpan, 0, context.getString(R.string.split_header).length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        string.setSpan(normalSpan, context.getString(R.string.split_header).length(), string.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        string.setSpan(new TextAppearanceSpan(context, R.style.title_text), 0, context.getString(R.string.split_header).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(new TextAppearanceSpan(context, R.style.detail_text), context.getString(R.string.split_header).length(), string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return string;
    }

    /**
     * Splits at the label_prefix resource length instead: label_text covers the prefix and
     * value_text covers the rest. No typeface spans are set.
     */
    public static SpannableString buildSplitAppearanceSpannable(Context context, String firstPart) {
        SpannableString string = new SpannableString(firstPart);
        string.setSpan(new TextAppearanceSpan(context, R.style.label_text), 0, context.getString(R.string.label_prefix).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(new TextAppearanceSpan(context, R.style.value_text), context.getString(R.string.label_prefix).length(), string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return string;
    }

    /**
     * Applies the label_text appearance to the whole of firstPart, with no typeface span.
     */
    public static SpannableString buildAppearanceSpannable(Context context, String firstPart) {
        SpannableString string = new SpannableString(firstPart);
        string.setSpan(new TextAppearanceSpan(context, R.style.label_text), 0, firstPart.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return string;
    }

    /**
     * setText replaces the TextView's content with priceEffective in primary_text color, and
     * append then adds priceOrigin in secondary_text color. Nothing is inserted between the two
     * strings, so any spacing must be inside them.
     */
    public static void setColoredText(Context context, TextView textView, String priceEffective, String priceOrigin) {
        Spannable primary = new SpannableString(priceEffective);
        primary.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.primary_text)), 0, primary.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(primary);

        Spannable secondary = new SpannableString(priceOrigin);
        secondary.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.secondary_text)), 0, secondary.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.append(secondary);
    }

    /**
     * Sets the same two appearance spans as buildSplitAppearanceSpannable, keyed on the
     * label_prefix length.
     */
    public static SpannableString buildSplitAppearanceWithSuffix(Context context, String firstPart) {
        SpannableString string = new SpannableString(firstPart);
        string.setSpan(new TextAppearanceSpan(context, R.style.label_text), 0, context.getString(R.string.label_prefix).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(new TextAppearanceSpan(context, R.style.value_text), context.getString(R.string.label_prefix).length(), string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return string;
    }

    /**
     * Works backwards from the offset_header resource length L. serviceTypeSpan covers [L -
     * offset, L) and headerSpan covers [0, L - offset - 1), which leaves one unstyled char between
     * them. For example, L=10 and offset=4 give [6,10) and [0,5). text must be at least L long,
     * and offset at most L - 1.
     */
    public static SpannableString buildOffsetSpannable(Context context, String text, TypefaceSpan serviceTypeSpan, TypefaceSpan headerSpan, int offset) {
        SpannableString string = new SpannableString(text);
        string.setSpan(serviceTypeSpan, context.getString(R.string.offset_header).length() - offset, context.getString(R.string.offset_header).length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        string.setSpan(headerSpan, 0, context.getString(R.string.offset_header).length() - offset - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return string;
    }

    /**
     * An empty secondPart yields firstPart alone, with only the title spans and no trailing
     * newline. Otherwise the spans match buildTwoLineSpannable. secondPart must be non-null
     * because equals is called on it.
     */
    public static SpannableString buildOptionalSecondLineSpannable(Context context, String firstPart, String secondPart, TypefaceSpan titleSpan, TypefaceSpan normalSpan, int appearanceId) {
        SpannableString string;
        if(secondPart.equals("")) {
            string = new SpannableString(firstPart);
            string.setSpan(titleSpan, 0, firstPart.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            string.setSpan(new TextAppearanceSpan(context, R.style.title_text), 0, firstPart.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            string = new SpannableString(firstPart + "\n" + secondPart);
            string.setSpan(titleSpan, 0, firstPart.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            string.setSpan(normalSpan, firstPart.length(), (firstPart + "\n"+ secondPart).length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            string.setSpan(new TextAppearanceSpan(context, R.style.title_text), 0, firstPart.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            string.setSpan(new TextAppearanceSpan(context, appearanceId), firstPart.length(), (firstPart + "\n"+ secondPart).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return string;
    }
}
