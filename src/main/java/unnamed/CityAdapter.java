/*
 * Shows a list that mixes section headers and city rows, telling them apart with
 * ListItem.isSection. Background drawables are resolved by name once in the constructor. For each
 * row, getView either styles a header with a transparent background and the selected typeface, or
 * styles a city from its background key and selection state. Each branch sets the divider,
 * background and text style again, so a recycled view of either kind can be reused for the other.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privodex.model.City;

import java.util.ArrayList;

/**
 * Adapter of the list of cities, with section headers.
 */
@SuppressLint("ViewConstructor")
public class CityAdapter extends ArrayAdapter<ListItem> {

    /**
     * Both colors are read from the same color resource, so selected and unselected rows differ
     * only in typeface.
     */
    private int textColor, selectedTextColor;
    Typeface normalTypeface;
    Typeface selectedTypeface;

    private int topBackground;
    private int middleBackground;
    private int bottomBackground;
    private int aloneBackground;
    /**
     * Used both for section headers and for cities whose background key is "none".
     */
    private int transparentBackground;


    public CityAdapter(Context context, ArrayList<ListItem> cities, Typeface normalTypeface, Typeface selectedTypeface) {
        super(context, 0, cities);
        textColor = context.getResources().getColor(R.color.list_text);
        selectedTextColor = context.getResources().getColor(R.color.list_text);
        this.normalTypeface = normalTypeface;
        this.selectedTypeface = selectedTypeface;
        try {
            aloneBackground = getDrawableId("white_balloon_alone_selector", context);
            topBackground = getDrawableId("white_balloon_top_selector", context);
            middleBackground = getDrawableId("white_balloon_middle_rect_selector", context);
            bottomBackground = getDrawableId("white_balloon_bottom_selector", context);
            transparentBackground = getDrawableId("transparent_item_selector", context);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves a drawable by name and returns 0 when it is missing or the lookup throws, logging
     * the exception.
     */
    private int getDrawableId(String drawableName, Context ctx) {
        int id = 0;
        try {
            id= ctx.getResources().getIdentifier(drawableName, "drawable", ctx.getPackageName());
        } catch (Exception e) {
            Log.e("DeliveryApp", "Failure to get drawable id.", e);
        }
        return id;
    }

    /**
     * Holds the row's views so they are looked up only when the row is first inflated.
     */
    static class ViewHolder {
        TextView nameText;
        RelativeLayout container;
        RelativeLayout background;
        View divider;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ListItem item = getItem(position);
        final ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.city_item, parent, false);
            holder.nameText = (TextView) convertView.findViewById(R.id.city_name);
            holder.container = (RelativeLayout) convertView.findViewById(R.id.city_container);
            holder.background = (RelativeLayout) convertView.findViewById(R.id.city_background);
            holder.divider = convertView.findViewById(R.id.city_divider);
            holder.nameText.setTypeface(this.normalTypeface);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // When isSection is true the item is cast to NamedSection, so any item that reports a
        // section must be of that type.
        if (item.isSection()) {
            holder.divider.setVisibility(View.GONE);
            NamedSection section = (NamedSection) item;

            // Raises the text above its sibling views inside the row, so the background view is
            // not drawn over it.
            holder.nameText.bringToFront();
            holder.background.setBackgroundResource(transparentBackground);

            holder.nameText.setTextColor(selectedTextColor);
            holder.nameText.setTypeface(selectedTypeface);

            holder.nameText.setText(section.getName());
        } else {
            City city = (City) item;
            holder.nameText.bringToFront();

            // Top and middle rows show the divider and bottom and alone rows hide it. So a group
            // of three cities keyed top, middle and bottom gets dividers under only the first two.
            // Any other key leaves the background and divider as the recycled view had them.
            if (city.getBackground().equals("top")) {
                holder.background.setBackgroundResource(topBackground);
                holder.divider.setVisibility(View.VISIBLE);
            } else if (city.getBackground().equals("middle")) {
                holder.background.setBackgroundResource(middleBackground);
                holder.divider.setVisibility(View.VISIBLE);
            } else if (city.getBackground().equals("bottom")) {
                holder.background.setBackgroundResource(bottomBackground);
                holder.divider.setVisibility(View.GONE);
            } else if (city.getBackground().equals("alone")) {
                holder.background.setBackgroundResource(aloneBackground);
                holder.divider.setVisibility(View.GONE);
            } else if (city.getBackground().equals("none")) {
                holder.background.setBackgroundResource(transparentBackground);
                holder.divider.setVisibility(View.GONE);
            }


            // Color and typeface are set in both branches so a recycled row never keeps another
            // city's selection style.
            if(city.isSelected()) {
                holder.nameText.setTextColor(selectedTextColor);
                holder.nameText.setTypeface(selectedTypeface);
            } else {
                holder.nameText.setTextColor(textColor);
                holder.nameText.setTypeface(this.normalTypeface);
            }
            holder.nameText.setText(city.getName());
        }

        return convertView;
    }
}
