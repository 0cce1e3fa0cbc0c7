/*
 * Shows each address result as one text row in a list, building the line from the result's fields.
 * getView reuses a recycled row when the list offers one and otherwise has createView inflate a
 * new row; bindView then fills it. createView stores a ViewHolder as the row's tag, and bindView
 * reads it back, so createView must run before any bind on a row.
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

import com.privodex.model.CepsResult;

import java.util.List;

/**
 * Adapter of the list of addresses
 */
public class AddressAdapter extends ArrayAdapter<CepsResult> {

    private LayoutInflater inflater;
    private List<CepsResult> results;
    Typeface typeface, secondaryTypeface;
    private int textColor;
    private int hintColor;

    public AddressAdapter(Context context, List<CepsResult> results, Typeface typeface, Typeface secondaryTypeface) {
        super(context, R.id.address_text, results);
        this.results = results;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.textColor = context.getResources().getColor(R.color.list_text);
        this.hintColor = context.getResources().getColor(R.color.list_text);
        this.typeface = typeface;
        this.secondaryTypeface = secondaryTypeface;
    }

    @Override
    public int getCount() {
        // With a null list the adapter reports zero rows instead of failing.
        return results != null ? results.size() : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * createView runs only when no recycled row is offered, but bindView runs every time, so a
     * reused row always gets the current item's text.
     */
    @Override
    public synchronized View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = createView(position, parent, getItem(position));
        }
        bindView(convertView, getItem(position), position);

        return convertView;
    }

    /**
     * Text color and typeface are set once here, when the row is inflated, because every row uses
     * the same values.
     */
    protected View createView(int position, ViewGroup parent, CepsResult result) {
        ViewHolder holder = new ViewHolder();

        View view = inflater.inflate(R.layout.address_item, parent, false);

        holder.addressText = (TextView) view.findViewById(R.id.address_text);
        holder.container = (LinearLayout) view.findViewById(R.id.address_container);
        holder.addressText.setTextColor(this.textColor);
        holder.addressText.setTypeface(this.typeface);

        view.setTag(holder);
        return view;
    }

    protected void bindView(View v, CepsResult result, int position) {
        ViewHolder holder = (ViewHolder) v.getTag();
        // The line is the prefix and street joined by a space, then cep, area, city and state,
        // each after ", ".
        holder.addressText.setText(result.getPrefix() + " " + result.getStreet() +
                ", " + result.getCep() +
                ", " + result.getArea() +
                ", " + result.getCity() +
                ", " + result.getState() );
    }

    /**
     * Caches the row's views so bindView avoids calling findViewById for each item.
     */
    private static class ViewHolder {
        LinearLayout container;
        TextView addressText;
    }
}
