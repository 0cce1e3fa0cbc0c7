/*
 * Shows a list of Street items, one text line per street. getView inflates a row and stores a
 * holder in its tag only when no recycled view is given. It then binds the text on every call, so
 * recycled rows reach their TextView through the holder rather than by lookup.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privodex.model.Street;

import java.util.List;

public class StreetAdapter extends ArrayAdapter<Street> {

    Typeface titleTypeface;
    Typeface typeface;

    private List<Street> streets;
    private LayoutInflater inflater;
    private int textColor;
    private int accentColor;

    public StreetAdapter(Context context, List<Street> streets, Typeface tt, Typeface bl) {
        super(context, R.id.street_name, streets);
        this.streets = streets;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        textColor = context.getResources().getColor(R.color.primary_text);
        accentColor = context.getResources().getColor(R.color.primary_text);

        titleTypeface = tt;
        typeface = bl;
    }

    @Override
    public int getCount() {
        // A null list shows no rows.
        return (streets != null) ? streets.size() : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public synchronized View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views already carry a holder, so only new ones are inflated.
        if (convertView == null) {
            Street item = getItem(position);
            convertView = createViewHolder(position, parent, item);
        }
        Street item = getItem(position);
        bindView(convertView, item, position);

        return convertView;
    }

    private static class StreetViewHolder {
        TextView nameView;
        LinearLayout container;
    }

    protected View createViewHolder(int position, ViewGroup parent, Street Street) {

        StreetViewHolder holder = new StreetViewHolder();
        View view = inflater.inflate(R.layout.street_item, parent, false);
        holder.nameView = (TextView) view.findViewById(R.id.street_name);
        holder.container = (LinearLayout) view.findViewById(R.id.street_container);

        // Text colour and typeface are set once when the row is created, since they do not depend
        // on the item.
        holder.nameView.setTextColor(textColor);

        holder.nameView.setTypeface(titleTypeface);

        view.setTag(holder);

        return view;
    }

    protected void bindView(View view, Street item, int position) {
        StreetViewHolder holder = (StreetViewHolder) view.getTag();
        // The multiple-streets text takes precedence. Otherwise the number is appended after a
        // space, so name Main and number 12 give "Main 12"; with no number, only the name is
        // shown.
        if ( item.getStringToShowIfMultipleStreets() != null ) {
            holder.nameView.setText(item.getStringToShowIfMultipleStreets());
        } else if ( item.getNumber() != null ) {
            holder.nameView.setText( item.getName() + " " +  item.getNumber() );
        } else {
            holder.nameView.setText(item.getName());
        }
    }
}
