/*
 * Backs a shop menu list that mixes section rows and product rows in one layout, switching views
 * on and off per row type. The list shown is the items field, which getCount, getItem and getView
 * read, while originalItems keeps the full menu that filtering always starts from. ItemFilter
 * builds a new list of matching products grouped under generated section rows. publishResults
 * swaps that list into items, tells countListener the row count and refreshes. updateItems
 * replaces both lists, and resetItems restores the full one without refreshing.
 */
package unnamed;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privodex.services.core.WebClient;
import com.privodex.utils.TopRoundedImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ShopMenuAdapter extends ArrayAdapter implements Filterable {
    String shopId = "";

    /**
     * The rows currently displayed; replaced by filtering, by updateItems and by resetItems.
     */
    private List<ListItem> items;
    /**
     * Full menu kept across filtering; set in the constructor and by updateItems, and the same
     * list object as items until a filter publishes.
     */
    private List<ListItem> originalItems;
    private Filter filter;
    private LayoutInflater inflater;
    private IndexListeners.IndexListener countListener;
    private String currencySymbol;
    private int sectionColor;
    DisplayMetrics metrics;
    private int normalPriceColor, discountPriceColor;
    int progressColor;
    int largePadding, smallPadding;
    LinearLayout.LayoutParams sectionParams, itemParams;
    String placeholderText;
    Typeface priceTypeface, itemTypeface, sectionTypeface;
    private int topBackground, middleBackground, aloneBackground, bottomBackground;


    public ShopMenuAdapter(Context context, String shopId, ArrayList<ListItem> items,
                           String currencySymbol, IndexListeners.IndexListener countListener,
                           Typeface itemTypeface, Typeface priceTypeface, Typeface sectionTypeface) {
        super(context, R.layout.menu_list_item, items);
        this.currencySymbol = currencySymbol;
        sectionColor = context.getResources().getColor(R.color.section_background);
        this.shopId = shopId;
        this.setItems(items);
        originalItems = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        normalPriceColor = context.getResources().getColor(R.color.regular_price);
        discountPriceColor = context.getResources().getColor(R.color.discount_price);
        this.sectionTypeface = sectionTypeface;
        this.priceTypeface = priceTypeface;
        this.itemTypeface = itemTypeface;
        this.countListener = countListener;
        progressColor = context.getResources().getColor(R.color.progress_tint);

        metrics = context.getResources().getDisplayMetrics();

        // Sets a static corner radius shared by every TopRoundedImageView, which each new adapter
        // overwrites: 120 dpi gives 6, 160 gives 9, 240 gives 8, and any other density gives 10.
        switch (metrics.densityDpi) {
            case 120:
                TopRoundedImageView.cornerRadius = 6;
                break;
            case 160:
                TopRoundedImageView.cornerRadius = 9;
                break;
            case 240:
                TopRoundedImageView.cornerRadius = 8;
                break;
            case 320:
                TopRoundedImageView.cornerRadius = 10;
                break;
            case 480:
                TopRoundedImageView.cornerRadius = 10;
                break;
            case 640:
                TopRoundedImageView.cornerRadius = 10;
                break;
            default:
                TopRoundedImageView.cornerRadius = 10;
        }

        // Padding in pixels from dp, truncated; at density 2.0 this gives 30 and 20.
        largePadding = (int) (metrics.density * 15);
        smallPadding = (int) (metrics.density * 10);

        sectionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        placeholderText = context.getString(R.string.menu_placeholder);

        try {
            // Drawable ids are looked up by name at runtime; a missing name yields 0 from
            // getIdentifier, and 0 stays in place if the lookup throws.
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

    /**
     * Collapses the row to nothing for the "final" section marker; headerView is left as it is,
     * and the divider was already hidden by the caller.
     */
    private void hideAllViews(RowHolder rowHolder) {
        rowHolder.sectionTitleView.setVisibility(View.GONE);
        rowHolder.itemNameView.setVisibility(View.GONE);
        rowHolder.iconView.setVisibility(View.GONE);
        rowHolder.priceView.setVisibility(View.GONE);
        rowHolder.crossedPriceView.setVisibility(View.GONE);
        rowHolder.descriptionView.setVisibility(View.GONE);
        rowHolder.backgroundView.setVisibility(View.GONE);
        rowHolder.contentLayout.setVisibility(View.GONE);
        rowHolder.rowLayout.setVisibility(View.GONE);
        rowHolder.paddingLayout.setVisibility(View.GONE);
        rowHolder.sectionImageView.setVisibility(View.GONE);
        rowHolder.loadingBar.setVisibility(View.GONE);
        rowHolder.rowLayout.setClickable(true);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Reads from items, not ArrayAdapter's own list, so the row matches getCount after a
        // filter swap.
        final ListItem i = this.getItemAt(position);
        RowHolder rowHolder = null;

        // Views are looked up, and typefaces and the progress tint applied, only when inflating.
        // Recycled rows reuse the RowHolder from the tag, so every branch below must reset any
        // view it might have changed.
        if (convertView == null) {
            rowHolder = new RowHolder();
            convertView = inflater.inflate(R.layout.menu_list_item, parent, false);
            rowHolder.headerView = (TextView) convertView.findViewById(R.id.header_label);
            rowHolder.sectionTitleView = (TextView) convertView.findViewById(R.id.section_title);
            rowHolder.itemNameView = (TextView) convertView.findViewById(R.id.item_name);
            rowHolder.iconView = (ImageView) convertView.findViewById(R.id.item_icon);
            rowHolder.sectionImageView = (ImageView) convertView.findViewById(R.id.section_image);
            rowHolder.priceView = (TextView) convertView.findViewById(R.id.item_price);
            rowHolder.crossedPriceView = (TextView) convertView.findViewById(R.id.item_crossed_price);
            rowHolder.descriptionView = (TextView) convertView.findViewById(R.id.item_description);
            rowHolder.contentLayout = (RelativeLayout) convertView.findViewById(R.id.content_layout);
            rowHolder.backgroundView = convertView.findViewById(R.id.background_view);
            rowHolder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.row_layout);
            rowHolder.paddingLayout = (RelativeLayout) convertView.findViewById(R.id.padding_layout);
            rowHolder.loadingBar = (ProgressBar) convertView.findViewById(R.id.loading_bar);
            // The indeterminate drawable is tinted once per inflated row with progressColor.
            rowHolder.loadingBar.getIndeterminateDrawable().setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
            rowHolder.dividerView = convertView.findViewById(R.id.divider);

            rowHolder.headerView.setTypeface(itemTypeface);
            rowHolder.priceView.setTypeface(priceTypeface);
            rowHolder.crossedPriceView.setTypeface(priceTypeface);
            rowHolder.sectionTitleView.setTypeface(sectionTypeface);
            rowHolder.itemNameView.setTypeface(priceTypeface);
            rowHolder.descriptionView.setTypeface(itemTypeface);

            convertView.setTag(rowHolder);
        } else {
            rowHolder = (RowHolder) convertView.getTag();
        }

        // Section rows are SectionItem and product rows are MenuProductItem; the casts rely on
        // isSection matching the actual type.
        if (i.isSection()) {
            // SECTION TEMPLATE VISIBLE

            SectionItem s = (SectionItem) i;
            rowHolder.dividerView.setVisibility(View.GONE);
            // A section titled "final" is a marker row that renders empty.
            if (!s.getTitle().equals("final")) {
                rowHolder.sectionTitleView.setText(s.getTitle());
                // Only sections with an image name load one; the progress bar stays visible until
                // Picasso reports success or error.
                if (s.getImageName() != null && !s.getImageName().equals("")) {
                    rowHolder.sectionImageView.setVisibility(View.VISIBLE);
                    rowHolder.loadingBar.setVisibility(View.VISIBLE);
                    // Copied into a final local so the anonymous Callback can reach it.
                    final RowHolder finalRowHolder = rowHolder;
                    // The image URL is the sections base path, then shopId, a slash and the image
                    // name.
                    Picasso.with(this.getContext())
                            .load(WebClient.URL_IMAGE_PATH_SECTIONS + shopId + "/" + s.getImageName())
                            .into(rowHolder.sectionImageView, new Callback() {
                                @Override
                                public void onSuccess() {
                                    finalRowHolder.loadingBar.setVisibility(View.GONE);
                                }

                                @Override
                                public void onError() {
                                    finalRowHolder.loadingBar.setVisibility(View.GONE);
                                }
                            });
                } else {
                    rowHolder.loadingBar.setVisibility(View.GONE);
                    rowHolder.sectionImageView.setVisibility(View.GONE);
                }


                //hide items in template
                rowHolder.paddingLayout.setVisibility(View.VISIBLE);
                rowHolder.rowLayout.setVisibility(View.VISIBLE);
                rowHolder.sectionTitleView.setVisibility(View.VISIBLE);
                rowHolder.itemNameView.setVisibility(View.GONE);
                rowHolder.priceView.setVisibility(View.GONE);
                rowHolder.crossedPriceView.setVisibility(View.GONE);
                rowHolder.descriptionView.setVisibility(View.GONE);
                rowHolder.iconView.setVisibility(View.GONE);
                rowHolder.contentLayout.setVisibility(View.GONE);

                // Section rows paint the plain section colour, while product rows use the balloon
                // drawables below.
                rowHolder.backgroundView.setVisibility(View.VISIBLE);
                rowHolder.backgroundView.setBackgroundColor(sectionColor);

                // Section rows keep their row layout clickable, whereas product rows set it to
                // false further down.
                rowHolder.rowLayout.setClickable(true);
            } else {
                // to show just the header view item template.
                hideAllViews(rowHolder);
            }

        } else {

            // ITEM TEMPLATE VISIBLE

            MenuProductItem item = (MenuProductItem) i;
            // Product rows never show the section image or its loading bar, which a recycled
            // section row may have left visible.
            rowHolder.sectionImageView.setVisibility(View.GONE);
            rowHolder.loadingBar.setVisibility(View.GONE);
            rowHolder.paddingLayout.setVisibility(View.VISIBLE);
            rowHolder.rowLayout.setVisibility(View.VISIBLE);
            rowHolder.contentLayout.setVisibility(View.VISIBLE);
            // Moves the content layout above its siblings, including the background view, in
            // drawing order.
            rowHolder.contentLayout.bringToFront();
            rowHolder.sectionTitleView.setVisibility(View.GONE);
            rowHolder.priceView.setVisibility(View.GONE);
            rowHolder.itemNameView.setVisibility(View.VISIBLE);
            rowHolder.backgroundView.setVisibility(View.VISIBLE);

            // The assignment string picks a balloon shape by the product's place in its group: top
            // and middle keep the divider, while alone and bottom hide it. For "no_assigned" or
            // any other value no background is set, so the view keeps the one it last had.
            if (item.getAssignment().equals("top")) {
                rowHolder.backgroundView.setBackgroundResource(topBackground);
                rowHolder.dividerView.setVisibility(View.VISIBLE);
            } else if (item.getAssignment().equals("middle")) {
                rowHolder.backgroundView.setBackgroundResource(middleBackground);
                rowHolder.dividerView.setVisibility(View.VISIBLE);
            } else if (item.getAssignment().equals("alone")) {
                rowHolder.backgroundView.setBackgroundResource(aloneBackground);
                rowHolder.dividerView.setVisibility(View.GONE);
            } else if (item.getAssignment().equals("bottom")) {
                rowHolder.backgroundView.setBackgroundResource(bottomBackground);
                rowHolder.dividerView.setVisibility(View.GONE);
            } else if (item.getAssignment().equals("no_assigned")) {
                rowHolder.dividerView.setVisibility(View.GONE);
            }

            // A product with a code shows it in the description line with only a small top
            // padding; without a code, large padding is applied to top and bottom equally.
            if (item.getCode() != null && !item.getCode().isEmpty()) {
                rowHolder.paddingLayout.setPadding(0, smallPadding, 0, 0);
                rowHolder.descriptionView.setText(item.getCode());
                rowHolder.descriptionView.setVisibility(View.VISIBLE);
            } else {
                rowHolder.descriptionView.setVisibility(View.GONE);
                rowHolder.paddingLayout.setPadding(0, largePadding, 0, largePadding);
            }

            // headerView is shown for combinable products and is set on every bind because rows
            // are recycled.
            if (item.isCombinable()) {
                rowHolder.headerView.setVisibility(View.VISIBLE);
            } else {
                rowHolder.headerView.setVisibility(View.GONE);
            }
            // Available products show the icon, and leading spaces in the name leave room for it;
            // unavailable ones show the bare name with no icon.
            if (item.isAvailable()) {
                rowHolder.itemNameView.setText("       " + item.getName());
                rowHolder.iconView.setVisibility(View.VISIBLE);
            } else {
                rowHolder.itemNameView.setText(item.getName());
                rowHolder.iconView.setVisibility(View.GONE);
            }
            rowHolder.rowLayout.setClickable(false);

    /* Determine the price visibility: */
            if (item.isCustomizable()) {
                // Customizable item, don't show either price TextViews
                rowHolder.priceView.setVisibility(View.GONE);
                rowHolder.crossedPriceView.setVisibility(View.GONE);
            } else {
                // Non customizable item
                if (!item.getFormattedWeight().equals("0")) {
                    // Show the crossed price and the actual price next to it
                    rowHolder.crossedPriceView.setVisibility(View.VISIBLE); // Make the crossed price visible
                    // A formatted weight other than "0" is used as the discounted price: e.g.
                    // symbol "$", price "10" and weight "8" show a struck "$10" beside "$8" in the
                    // discount colour.
                    rowHolder.crossedPriceView.setText(this.currencySymbol + item.getFormattedPrice()); // Set the crossed price text and the currency symbol
                    // ORing the flag keeps the view's other paint flags.
                    rowHolder.crossedPriceView.setPaintFlags(rowHolder.crossedPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG); // Crossed Price TextView

                    rowHolder.crossedPriceView.setVisibility(View.VISIBLE);
                    rowHolder.priceView.setText(this.currencySymbol + item.getFormattedWeight());
                    rowHolder.priceView.setTextColor(discountPriceColor);
                    rowHolder.priceView.setVisibility(View.VISIBLE);
                } else {
                    // Show only the regular price
                    rowHolder.priceView.setVisibility(View.VISIBLE);
                    // Without a discount the regular price is shown and its colour reset, because
                    // a recycled row may still carry the discount colour.
                    rowHolder.priceView.setText(this.currencySymbol + item.getFormattedPrice());
                    rowHolder.priceView.setTextColor(normalPriceColor);
                    rowHolder.crossedPriceView.setVisibility(View.GONE);
                }
            }
        }
        return convertView;
    }


    /**
     * Counts items rather than ArrayAdapter's internal list, which filtering does not change.
     */
    @Override
    public int getCount() {
        return getItems().size();
    }

    public ListItem getItemAt(int index) {
        return getItems().get(index);
    }

    /**
     * Overridden together with getCount so the ListView sees the same list as getView.
     */
    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    static class RowHolder {
        TextView headerView;
        TextView sectionTitleView;
        TextView itemNameView;
        ImageView sectionImageView;
        ImageView iconView;
        TextView priceView;
        TextView crossedPriceView;
        TextView descriptionView;
        RelativeLayout contentLayout;
        View backgroundView;
        ProgressBar loadingBar;
        RelativeLayout rowLayout;
        RelativeLayout paddingLayout;
        View dividerView;
    }

    /**
     * Replaces both the displayed and the full list; like resetItems, it does not call
     * notifyDataSetChanged, so the caller has to.
     */
    public void updateItems(ArrayList<ListItem> items) {
        this.setItems(items);
        originalItems = items;
    }

    public void resetItems() {
        this.setItems(originalItems);
    }

    @Override
    public Filter getFilter() {

        // One filter instance is created lazily and reused for every query.
        if (filter == null)
            filter = new ItemFilter();
        return filter;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();


    }

    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            if (constraint != null && constraint.length() != 0) {
                List<ListItem> filterList = new ArrayList<>();

                // Filtering scans originalItems, so each query starts from the full list.
                for (ListItem item : originalItems) {
                    if (item instanceof MenuProductItem) {
                        // Name and image text are compared in upper case both with and without
                        // accents, so a query with or without accents can match; the constraint
                        // itself is only upper-cased. getImage serves as the product's code and as
                        // its section key.
                        String name = com.privodex.utils.AccentStripper.removeAccents(((MenuProductItem) item).getName().toUpperCase(Locale.getDefault()).trim());
                        String withAccentName = ((MenuProductItem) item).getName().toUpperCase(Locale.getDefault()).trim();
                        String code = com.privodex.utils.AccentStripper.removeAccents(((MenuProductItem) item).getImage().toUpperCase(Locale.getDefault()).trim());
                        String withAccentCode = ((MenuProductItem) item).getImage().toUpperCase(Locale.getDefault()).trim();
                        if (withAccentName.contains(constraint.toString().toUpperCase(Locale.getDefault())) || name.contains(constraint.toString().toUpperCase(Locale.getDefault())) ||
                                withAccentCode.contains(constraint.toString().toUpperCase(Locale.getDefault())) || code.contains(constraint.toString().toUpperCase(Locale.getDefault()))) {

                            // A SectionItem titled with the product's image value is added the
                            // first time that value matches, found by scanning the sections
                            // already collected; e.g. two matches sharing "DRINKS" give [section
                            // DRINKS, first, second].
                            boolean exists = false;

                            for (ListItem existingItem : filterList) {
                                if (existingItem instanceof SectionItem) {
                                    if (((SectionItem) existingItem).getTitle().equals(((MenuProductItem) item).getImage())) {
                                        exists = true;
                                    }
                                }
                            }

                            if (!exists) {
                                SectionItem section = new SectionItem(((MenuProductItem) item).getImage());
                                filterList.add(section);
                            }

                            filterList.add(item);
                        }
                    }

                }
                // A result of exactly one section plus one product whose name contains "header" is
                // emptied and reported as count 0.
                if (filterList.size() == 2 && filterList.get(1) instanceof MenuProductItem && ((MenuProductItem) filterList.get(1)).getName().contains("header")) {
                    // list has only the header item, doesn't show anything
                    filterList = new ArrayList<>();
                    results.values = filterList;
                    results.count = 0;
                } else {
                    results.values = filterList;
                    // The count includes the generated section rows, so three matches spread over
                    // two sections report 5.
                    results.count = filterList.size();
                }

            } else {
                // The full list itself is returned, not a copy.
                results.values = originalItems;
                results.count = originalItems.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            try {

                // Runs on the main thread: it swaps the displayed list, reports the row count to
                // countListener and refreshes, in that order; any exception here is only printed.
                setItems((ArrayList<ListItem>) results.values);
                countListener.onIndexSelected(results.count);
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    public List<ListItem> getItems() {
        return items;
    }

    public void setItems(List<ListItem> items) {
        this.items = items;
    }
}
