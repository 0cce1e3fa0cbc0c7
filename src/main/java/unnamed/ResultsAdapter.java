/*
 * Lists selectable product option details in a RecyclerView, each row showing a name, an optional
 * price surcharge, a description and a quantity with add and remove buttons. onCreateViewHolder
 * inflates an ItemHolder, and onBindViewHolder styles it from the detail at that position and from
 * the shared selectedCount and maxCount. Taps on the buttons change selectedCount here and then
 * report to the QuantityListener, which must be set through setListener before any tap. The
 * buttons only reflect the new limits after the row is bound again.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privodex.customtypeface.CustomTypefaceSpan;
import com.privodex.customtypeface.SpannableBuilder;
import com.privodex.model.MenuProductOptionDetail;

import java.util.List;

public class ResultsAdapter extends RecyclerView.Adapter {
    private List<MenuProductOptionDetail> details;
    private Context context;
    private int maxCount;
    private int selectedCount;
    private boolean readOnly;
    /**
     * Inserted between the parts of the surcharge text, around the plus sign and before the
     * closing parenthesis.
     */
    private final String spacer = "\u2060";
    Typeface primaryTypeface, secondaryTypeface;

    private QuantityListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDetail((ItemHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public ResultsAdapter(Context context, List<MenuProductOptionDetail> details, int maxCount,
                          int selectedCount, Typeface primaryTypeface,
                          Typeface secondaryTypeface, boolean readOnly) {
        this.details = details;
        this.context = context;
        this.readOnly = readOnly;
        this.selectedCount = selectedCount;
        this.maxCount = maxCount;
        this.primaryTypeface = primaryTypeface;
        this.secondaryTypeface = secondaryTypeface;
    }

    public ItemHolder createItemHolder(ViewGroup parent, int type) {
        //Create an instance of ItemHolder and get the specific row layout
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.option_detail_item, parent, false);

        return new ItemHolder(view);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

    }

    /**
     * Rebuilds every visual state of the row, since holders are recycled: the text, description
     * visibility, background colour, and both buttons' alpha and clickability.
     */
    public void bindDetail(ItemHolder holder, int position) {
        MenuProductOptionDetail detail = details.get(position);
        // A non-zero amount becomes a suffix such as "(+$2.5)", with spacers between the
        // characters, styled by SpannableBuilder; read-only lists and free options show the plain
        // name.
        if (detail.getAmount() != 0 && !readOnly) {
            // The span built with primaryTypeface is passed before the one built with
            // secondaryTypeface.
            CustomTypefaceSpan secondaryTypefaceSpan = new CustomTypefaceSpan("", primaryTypeface);
            CustomTypefaceSpan primaryTypefaceSpan = new CustomTypefaceSpan("", secondaryTypeface);
            SpannableString formattedRow = SpannableBuilder.buildDoubleSpacedSpannable(context, detail.getName(), "(" + spacer + "+" + spacer + "$" + formatAmount(detail.getAmount()) + spacer + ")", secondaryTypefaceSpan, primaryTypefaceSpan);
            holder.nameView.setText(formattedRow);
        } else {
            holder.nameView.setText(detail.getName());
        }
        holder.descriptionView.setText(detail.getDescription());
        // Reset to the normal background first, so a recycled row that was highlighted as selected
        // does not keep that colour.
        holder.container.setBackgroundColor(context.getResources().getColor(R.color.option_background));
        holder.quantityView.setText(String.valueOf(detail.getQuantitySelected()));
        if (detail.getDescription().isEmpty()) {
            holder.descriptionView.setVisibility(View.GONE);
        } else {
            holder.descriptionView.setVisibility(View.VISIBLE);
        }

        // Remove is dimmed to 0.4 alpha and made non-clickable when nothing of this detail is
        // selected, so it cannot be tapped at zero.
        if (detail.getQuantitySelected() != 0) {
            holder.removeButton.setAlpha(1f);
            holder.removeButton.setClickable(true);
        } else {
            holder.removeButton.setAlpha(0.4f);
            holder.removeButton.setClickable(false);
        }

        // Once the total selection reaches maxCount, no row can add more, and rows holding a
        // quantity get the selected background. Otherwise add is disabled only for a detail at its
        // own maximum, and a null maximum means no per-detail limit.
        if (selectedCount == maxCount) {
            disableAddButton(holder);
            if (detail.getQuantitySelected() != 0) {
                holder.container.setBackgroundColor(context.getResources().getColor(R.color.option_selected_background));
            }
        } else {
            if (detail.getMaxQuantity() != null && detail.getQuantitySelected() == detail.getMaxQuantity()) {
                disableAddButton(holder);
            } else {
                holder.addButton.setClickable(true);
                holder.addButton.setAlpha(1f);
            }
        }


    }

    @Override
    public int getItemCount() {
        return details != null ? details.size() : 0;
    }

    public interface QuantityListener {
        void onIncrement(ImageButton addButton, ImageButton removeButton, int position);

        void onDecrement(ImageButton removeButton, ImageButton addButton, int position);
    }

    public class ItemHolder extends RecyclerView.ViewHolder {
        protected TextView nameView;
        protected TextView descriptionView;
        protected TextView quantityView;
        protected ImageButton addButton;
        protected ImageButton removeButton;
        protected LinearLayout container;

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // findViewById on a button matches only the button's own id, so a non-null result
                // means the tap came from the add button; anything else is treated as remove.
                if (v.findViewById(R.id.add_button) != null) {
                    // The count is changed before the listener runs, so getSelectedCount already
                    // includes this tap when the listener reads it.
                    selectedCount++;
                    listener.onIncrement(addButton, removeButton, getAdapterPosition());
                } else {
                    selectedCount--;
                    listener.onDecrement(removeButton, addButton, getAdapterPosition());
                }
            }
        };

        public ItemHolder(View view) {
            super(view);
            container = (LinearLayout) view.findViewById(R.id.option_container);
            removeButton = (ImageButton) view.findViewById(R.id.remove_button);
            addButton = (ImageButton) view.findViewById(R.id.add_button);
            nameView = (TextView) view.findViewById(R.id.option_name);
            descriptionView = (TextView) view.findViewById(R.id.option_description);
            quantityView = (TextView) view.findViewById(R.id.option_quantity);

            removeButton.setOnClickListener(clickListener);
            addButton.setOnClickListener(clickListener);


        }

    }

    public void setListener(QuantityListener listener) {
        this.listener = listener;
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    /**
     * Whole numbers print without decimals, e.g. 3.0 gives "3", while 2.5 gives "2.5" through
     * Double's default text form.
     */
    private static String formatAmount(double amount) {
        /* check if amount is a whole number, return format accordingly */
        double truncated = (long)amount;
        return (amount == truncated) ? String.format("%d", (long) amount) : String.format("%s", amount);
    }

    private void disableAddButton(ItemHolder holder) {
        holder.addButton.setClickable(false);
        holder.addButton.setAlpha(0.5f);

    }


}
