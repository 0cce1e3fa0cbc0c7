/*
 * Shows selectable items whose label can be searched. It keeps two lists: every item, and the
 * items that match the current search. Rows, counts and item lookups all read the visible list.
 * ItemFilter builds a new visible list from every item, then swaps it in, tells the listener how
 * many matched and refreshes the list.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.privodex.utils.AccentStripper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adapter of selectable items that can be filtered by their label
 */
public class FilterableItemAdapter
    extends ArrayAdapter
    implements Filterable {
    private final Context context;
    private IndexListeners.IndexListener resultsListener;

    /**
     * Starts as the same list instance as allItems; the filter then replaces it with a new
     * filtered list.
     */
    private List<SelectableItem> visibleItems;
    private List<SelectableItem> allItems;
    private int selectedColor;
    private int normalColor;

    Typeface normalTypeface;
    Typeface selectedTypeface;

    public FilterableItemAdapter(Context context, ArrayList<SelectableItem> items, IndexListeners.IndexListener resultsListener,
                                 Typeface normalTypeface, Typeface selectedTypeface) {
        // The superclass gets the list too, but getCount, getItem and getView are overridden to
        // read visibleItems, so that list drives what is shown.
        super(context, R.layout.selectable_item, items);
        this.context = context;
        setVisibleItems(items);
        setAllItems(items);
        selectedColor = context.getResources().getColor(R.color.list_text);
        normalColor = context.getResources().getColor(R.color.list_text);
        this.normalTypeface = normalTypeface;
        this.selectedTypeface = selectedTypeface;
        this.resultsListener = resultsListener;
    }

    public List<SelectableItem> getVisibleItems() {
        return visibleItems;
    }

    public void setVisibleItems(ArrayList<SelectableItem> visibleItems) {
        this.visibleItems = visibleItems;
    }

    public List<SelectableItem> getAllItems() {
        return allItems;
    }

    public void setAllItems(ArrayList<SelectableItem> allItems) {
        this.allItems = allItems;
    }

    static class ViewHolder {

        TextView text;
        ImageView icon;
    }

    /**
     * The first parameter is the row position, used to index the visible list.
     */
    @Override
    public View getView(int select, View convertView, ViewGroup parent) {
        ViewHolder localViewHolder;

        final SelectableItem item = getItemAt(select);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.selectable_item, parent, false);
            localViewHolder = new ViewHolder();

            localViewHolder.text = (TextView) convertView
                    .findViewById(R.id.selectable_item_text);
            localViewHolder.icon = (ImageView) convertView
                    .findViewById(R.id.selectable_item_icon);
            localViewHolder.icon.setVisibility(View.GONE);
            localViewHolder.text.setTypeface(this.normalTypeface);
            convertView.setTag(localViewHolder);
        } else {
            localViewHolder = (ViewHolder) convertView.getTag();
        }


        localViewHolder.text.setText(item.getLabel());
        // Enabled items get the selected typeface and a visible selected icon. Other items hide
        // the icon, and both branches reset the style for recycled rows.
        if(item.getEnabled()){
            localViewHolder.text.setTextColor(selectedColor);
            localViewHolder.text.setTypeface(this.selectedTypeface);
            localViewHolder.icon.setImageResource(R.drawable.item_selected_icon);
            localViewHolder.icon.setVisibility(View.VISIBLE);
        } else {
            localViewHolder.text.setTextColor(normalColor);
            localViewHolder.text.setTypeface(this.normalTypeface);
            localViewHolder.icon.setImageResource(R.drawable.item_unselected_icon);
            localViewHolder.icon.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Counts only the items left by the last filter, not every item.
     */
    @Override
    public int getCount() {
            return getVisibleItems().size();
    }

    @Override
    public Object getItem(final int index) {
        return getItemAt(index);
    }

    public SelectableItem getItemAt(final int index) {
        return getVisibleItems().get(index);
    }

    /**
     * Points the visible list back at every item without refreshing, so the caller has to call
     * notifyDataSetChanged for the list to redraw.
     */
    public void resetVisibleItems() {
        this.visibleItems = getAllItems();
    }

    private Filter filter;

    /**
     * The filter is created on first request and reused after that.
     */
    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ItemFilter();
        }

        return filter;
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // A null or empty search returns the full list itself, so every item is visible again.
            if (constraint != null && constraint.length() != 0) {
                final List<SelectableItem> filtered = new ArrayList<SelectableItem>();
                final String filterString = constraint.toString().toUpperCase(Locale.getDefault());
                // Matching runs over all items, not only the currently visible ones, so a shorter
                // constraint brings back items an earlier one dropped.
                for (int i=0; i < getAllItems().size(); i++) {
                    SelectableItem item = getAllItems().get(i);
                    // An item matches if the search text appears in its label after upper-casing
                    // and trimming, either as is or after AccentStripper.removeAccents. For
                    // example, the label " Pizza " becomes "PIZZA", so the search "izz"
                    // (upper-cased to "IZZ") matches it.
                    String accentRemovedString = AccentStripper.removeAccents(item.getLabel().toUpperCase(Locale.getDefault()).trim());
                    if (item.getLabel().toUpperCase(Locale.getDefault()).trim().contains(filterString)
                            || accentRemovedString.contains(filterString)) {
                        filtered.add(item);
                    }

                }
                results.values = filtered;
                results.count = filtered.size();
            } else {
                results.values = getAllItems();
                results.count = getAllItems().size();
            }
            return results;
        }

        @Override
        protected void publishResults(final CharSequence constraint, FilterResults results) {
            visibleItems = (List<SelectableItem>) results.values;
            resultsListener.onIndexSelected(results.count);
            notifyDataSetChanged();
        }
    }
}
