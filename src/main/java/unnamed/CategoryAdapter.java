/*
 * Shows filter categories as list rows with a rounded background, a restaurant count and a check
 * mark for selected ones. The constructor resolves four background drawables by name once. getView
 * then picks one of them from each category's background key. Recycled rows get their typeface and
 * check icon reset on every bind.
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

import com.privodex.model.filter.Category;

import java.util.ArrayList;

/**
 * Adapter of the list of filter categories
 */
public class CategoryAdapter extends ArrayAdapter<Category> {

    private ArrayList<Category> categories ;
    Typeface normalTypeface, selectedTypeface;
    /**
     * Drawable ids are looked up by resource name at construction; a name that is not found leaves
     * the id at 0.
     */
    private int aloneBackground, topBackground, middleBackground, bottomBackground, textColor;

    public CategoryAdapter(Activity context, ArrayList<Category> categories , Typeface normalTypeface, Typeface selectedTypeface) {
        super(context, 0, categories);
        this.setCategories(categories);
        textColor = context.getResources().getColor(R.color.list_text);
        this.normalTypeface = normalTypeface;
        this.selectedTypeface = selectedTypeface;

        try {
            topBackground = getDrawableId("white_balloon_top_selector", context);
            middleBackground = getDrawableId("white_balloon_middle_rect_selector", context);
            aloneBackground = getDrawableId("white_balloon_alone_selector", context);
            bottomBackground = getDrawableId("white_balloon_bottom_selector", context);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    static class ViewHolder {
        TextView nameText;
        TextView countText;
        ImageView checkIcon;
        RelativeLayout background;
    }

    /**
     * Resources.getIdentifier returns 0 when no drawable has that name, and any exception is
     * logged, so the caller always gets an int and never an exception.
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Category category = getItem(position);
        final ViewHolder holder;
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.category_item, parent, false);
            holder.background = (RelativeLayout) convertView.findViewById(R.id.category_background);
            holder.nameText = (TextView) convertView.findViewById(R.id.category_name);
            holder.countText = (TextView) convertView.findViewById(R.id.category_count);
            holder.checkIcon = (ImageView) convertView.findViewById(R.id.category_check);

            // These typefaces are only the starting values; the selection block below sets them
            // again on every bind.
            holder.nameText.setTypeface(this.normalTypeface);
            holder.countText.setTypeface(this.normalTypeface);

            holder.nameText.setTextColor(textColor);
            holder.countText.setTextColor(textColor);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The key picks the balloon shape for the row's position in its group. "no_assigned" and
        // any unknown key leave the row's current background unchanged.
        if (category.getBackground().equals("top")) {
            holder.background.setBackgroundResource(topBackground);
        } else if (category.getBackground().equals("middle")) {
            holder.background.setBackgroundResource(middleBackground);
        } else if (category.getBackground().equals("alone")) {
            holder.background.setBackgroundResource(aloneBackground);
        } else if (category.getBackground().equals("bottom")) {
            holder.background.setBackgroundResource(bottomBackground);
        } else if (category.getBackground().equals("no_assigned")) {
            // Do nothing
        }

        // Populate the data into the template view using the data object
        holder.nameText.setText(category.getName());
        // The count is the number of restaurant ids in brackets, so a list of 3 ids shows "(3)". A
        // null list shows nothing.
        if(category.getRestaurantsIds() != null) {
            holder.countText.setText("(" + String.valueOf(category.getRestaurantsIds().size()) + ")");
        } else {
            holder.countText.setText("");
        }

        // Both branches set typeface and icon visibility, because a recycled row may still show
        // the previous category's selected style.
        if(category.isSelected()) {
            holder.nameText.setTypeface(this.selectedTypeface);
            holder.countText.setTypeface(this.selectedTypeface);
            holder.checkIcon.setVisibility(View.VISIBLE);
        } else {
            holder.countText.setTypeface(this.normalTypeface);
            holder.nameText.setTypeface(this.normalTypeface);
            holder.checkIcon.setVisibility(View.GONE);
        }

        // Return the completed view to render on screen
        return convertView;
    }

    /**
     * Stores the list in this class's own field; the list the rows are drawn from is the one given
     * to the superclass constructor.
     */
    public void setCategories(ArrayList<Category> categories ) {
        this.categories = categories ;
    }

}
