/*
 * Shows SortingOption entries as grouped rows, with a balloon background per position and a check
 * mark on the selected option. getView inflates rows on demand and caches their views in an
 * OptionHolder tag. On each call it applies the background, name, typeface and check visibility
 * from the option.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privodex.model.filter.SortingOption;

import java.util.ArrayList;

public class SortingOptionAdapter extends ArrayAdapter<SortingOption> {

    private ArrayList<SortingOption> options;
    private int topBackground, middleBackground, aloneBackground, bottomBackground;
    private int textColor;
    Typeface regularTypeface,selectedTypeface;

    public SortingOptionAdapter(Activity context, ArrayList<SortingOption> options, Typeface regularTypeface,
                                Typeface selectedTypeface) {
        // Resource id 0 is never used for inflation, since getView inflates its own layout; the
        // items come from the list passed here.
        super(context, 0, options);
        this.setOptions(options);
        textColor = context.getResources().getColor(R.color.label_text);
        this.regularTypeface = regularTypeface;
        this.selectedTypeface = selectedTypeface;
        try {
            // An unknown drawable name gives 0 from getIdentifier, and 0 stays if the lookup
            // throws.
            topBackground = getDrawableId("white_balloon_top_selector", context);
            middleBackground = getDrawableId("white_balloon_middle_rect_selector", context);
            aloneBackground = getDrawableId("white_balloon_alone_selector", context);
            bottomBackground = getDrawableId("white_balloon_bottom_selector", context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int getDrawableId(String name, Context context) {
        int id = 0;
        try {
            id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());

        } catch (Exception e) {
            Log.e("MenuApp", "Failure to get drawable id.", e);

        }
        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SortingOption option = getItem(position);
        OptionHolder optionHolder = null;

        // Typeface and text colour are set once on inflation; the typeface is set again on each
        // bind because it depends on selection.
        if (convertView == null) {
            optionHolder = new OptionHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.sorting_option_item, parent, false);
            optionHolder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.option_row);
            optionHolder.nameView = (TextView) convertView.findViewById(R.id.option_label);
            optionHolder.checkView = (ImageView) convertView.findViewById(R.id.option_check);
            optionHolder.nameView.setTypeface(regularTypeface);
            optionHolder.nameView.setTextColor(textColor);
            convertView.setTag(optionHolder);
        } else {
            optionHolder = (OptionHolder) convertView.getTag();
        }

        // The background string picks the balloon shape for the option's place in the list.
        // "no_assigned" and any unknown value leave the row's current background, which for a
        // recycled row is the one it last showed.
        if (option.getBackground().equals("top")) {
            optionHolder.rowLayout.setBackgroundResource(topBackground);
        } else if (option.getBackground().equals("middle")) {
            optionHolder.rowLayout.setBackgroundResource(middleBackground);
        } else if (option.getBackground().equals("alone")) {
            optionHolder.rowLayout.setBackgroundResource(aloneBackground);
        } else if (option.getBackground().equals("bottom")) {
            optionHolder.rowLayout.setBackgroundResource(bottomBackground);
        } else if (option.getBackground().equals("no_assigned")) {
            // don't assign a background
        }

        optionHolder.nameView.setText(option.getName());
        // Typeface and check mark are set in both branches so a recycled row does not keep the
        // previous option's selection.
        if (option.isSelected()) {
            optionHolder.nameView.setTypeface(selectedTypeface);
            optionHolder.checkView.setVisibility(View.VISIBLE);
        } else {
            optionHolder.nameView.setTypeface(regularTypeface);
            optionHolder.checkView.setVisibility(View.GONE);
        }


        return convertView;
    }

    /**
     * Replaces only this field; getView reads options through getItem, which uses the list given
     * to the constructor.
     */
    public void setOptions(ArrayList<SortingOption> options) {
        this.options = options;
    }

    static class OptionHolder {
        TextView nameView;
        ImageView checkView;
        RelativeLayout rowLayout;
    }
}
