/*
 * Shows each TitledSelection as one text row with its title, recycling rows through a ViewHolder
 * stored in the view tag. Items whose getVisible is true get the selected typeface and the others
 * the regular one. The two colors are read from the same resource, so only the typeface differs
 * between the states.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class TextListAdapter extends ArrayAdapter<TitledSelection> {
        private final Context context;
        private final ArrayList<TitledSelection> items;
        Typeface regularTypeface;
        Typeface selectedTypeface;

        private int inactiveTextColor;
        private int activeTextColor;

        public TextListAdapter(Context context, ArrayList<TitledSelection> items, Typeface regularTypeface, Typeface selectedTypeface) {
            super(context, R.layout.selectable_text_item, items);
            this.context = context;
            this.items = items;
            this.regularTypeface = regularTypeface;
            this.selectedTypeface = selectedTypeface;

            // Both colors resolve R.color.list_item_text once, so active and inactive text look
            // the same in color.
            activeTextColor = context.getResources().getColor(R.color.list_item_text);
            inactiveTextColor = context.getResources().getColor(R.color.list_item_text);
        }

        @Override
        public View getView(int position, View contentView, ViewGroup parent) {
            final TitledSelection item = getItem(position);
            ViewHolder holder = null;

            // Only a new row is inflated and has its TextView cached; recycled rows reuse the
            // holder from their tag.
            if (contentView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                contentView = inflater.inflate(R.layout.selectable_text_item, parent, false);
                holder = new ViewHolder();
                holder.textView = (TextView) contentView.findViewById(R.id.item_text);
                contentView.setTag(holder);
            } else {
                holder = (ViewHolder) contentView.getTag();
            }

            holder.textView.setText(item.getTitle());
            // Both branches set color and typeface, so no style carries over from the item a
            // recycled row showed before.
            if(item.getVisible()) {
                holder.textView.setTextColor(activeTextColor);
                holder.textView.setTypeface(selectedTypeface);
            } else {
                holder.textView.setTextColor(inactiveTextColor);
                holder.textView.setTypeface(regularTypeface);
            }

            return contentView;
        }

        static class ViewHolder {
            TextView textView;
        }
    }
