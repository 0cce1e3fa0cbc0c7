/*
 * Shows each DeliveryDateSelection as one text row with its delivery date's schedule string,
 * recycling rows through a ViewHolder kept in the view tag. Available entries use the selected
 * typeface and unavailable ones the regular typeface. Both text colors come from the same color
 * resource, so the typeface is what tells the two states apart.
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

public class ScheduleAdapter extends ArrayAdapter<DeliveryDateSelection> {
        private final Context context;
        private final ArrayList<DeliveryDateSelection> items;
        Typeface regularTypeface;
        Typeface selectedTypeface;
        private int inactiveTextColor;
        private int activeTextColor;

        public ScheduleAdapter(Context context, ArrayList<DeliveryDateSelection> schedules, Typeface regularTypeface, Typeface selectedTypeface) {
            super(context, R.layout.selectable_text_item, schedules);
            this.context = context;
            this.items = schedules;
            this.regularTypeface = regularTypeface;
            this.selectedTypeface = selectedTypeface;

            // Both colors read R.color.list_item_text once at construction, so they are equal.
            activeTextColor = context.getResources().getColor(R.color.list_item_text);
            inactiveTextColor = context.getResources().getColor(R.color.list_item_text);
        }

        @Override
        public View getView(int position, View contentView, ViewGroup parent) {
            final DeliveryDateSelection item = getItem(position);
            ViewHolder holder = null;

            // The inflater is used, and the TextView looked up and cached, only for a new row; a
            // recycled row's holder comes from its tag.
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

            // The text comes from the nested delivery date, so each item needs a non-null
            // getDeliveryDate.
            String scheduleToShow = item.getDeliveryDate().getScheduleToShow();

            holder.textView.setText(scheduleToShow);
            // Both branches set color and typeface, so a recycled row never keeps the previous
            // item's style.
            if(item.getAvailable()) {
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
