/*
 * Lists arbitrary objects as text rows using each object's toString and one shared typeface,
 * reusing recycled rows through a TextHolder kept in the view's tag.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class TypefaceAdapter extends ArrayAdapter {
    Typeface typeface;

    public TypefaceAdapter(Context context, Object[] objects, Typeface typeface) {
        // Resource id 0 is not used because getView inflates text_list_item itself.
        super(context, 0, objects);
        this.typeface = typeface;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TextHolder textHolder;

        if (convertView == null) {
            textHolder = new TextHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.text_list_item, parent, false);
            textHolder.labelView = (TextView) convertView.findViewById(R.id.text_label);
            convertView.setTag(textHolder);
        } else {
            textHolder = (TextHolder) convertView.getTag();
        }
        textHolder.labelView.setText(getItem(position).toString());
        // The typeface is applied on every bind, including recycled rows, though it is the same
        // for all of them.
        textHolder.labelView.setTypeface(typeface);

        return convertView;
    }

    static class TextHolder {
        TextView labelView;
    }
}
