/*
 * Renders FlaggedLabel items as single text rows, making active labels bold. getView reuses
 * recycled rows through a LabelHolder stored in the view's tag and restyles the text on every
 * call.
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

public class SelectableTextAdapter extends ArrayAdapter<FlaggedLabel> {
    private final Context context;
    private final ArrayList<FlaggedLabel> items;
    private int selectedColor;
    private int unselectedColor;


    public SelectableTextAdapter(Context context, ArrayList<FlaggedLabel> objects) {
        super(context, R.layout.selectable_label_item, objects);
        this.context = context;
        this.items = objects;
        // Both colours are read from the same resource, so active and inactive labels differ only
        // in weight.
        selectedColor = context.getResources().getColor(R.color.label_text);
        unselectedColor = context.getResources().getColor(R.color.label_text);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LabelHolder labelHolder;

        FlaggedLabel item = getItem(position);

        // A new row is inflated and its TextView cached only when no recycled view is supplied;
        // otherwise the cached holder is taken from the tag.
        if (convertView == null) {
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.selectable_label_item, parent, false);
            labelHolder = new LabelHolder();
            labelHolder.labelView = (TextView) convertView.findViewById(R.id.label_text);
            convertView.setTag(labelHolder);
        } else {
            labelHolder = (LabelHolder) convertView.getTag();
        }


        labelHolder.labelView.setText(item.getLabel());

        // Colour and typeface are set in both branches because a recycled row may carry the other
        // state.
        if (item.getActive()) {
            labelHolder.labelView.setTextColor(selectedColor);
            labelHolder.labelView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        } else {
            labelHolder.labelView.setTextColor(unselectedColor);
            labelHolder.labelView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        }
        return convertView;
    }

    static class LabelHolder {
        TextView labelView;
    }

}
