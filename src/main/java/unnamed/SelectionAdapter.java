/*
 * Lists tagged selections, showing each code as a label styled by whether the selection is active,
 * with an optional check icon. It also stores a limit and a running selected count, which callers
 * change through incrementSelected and decrementSelected and read back through the getters;
 * getView reads neither.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class SelectionAdapter extends ArrayAdapter<TaggedSelection> {
	
	private final Context context;
	Typeface normalTypeface;
	Typeface selectedTypeface;
	private int selectedColor;
	private int normalColor;
	/**
	 * Stored only for callers; the increment and decrement methods change the count by exactly one
	 * without comparing it to this limit or to zero.
	 */
	private Integer limit;
	private Integer selectedCount;
	private boolean hideIcons = false;
	
	public SelectionAdapter(Context context, ArrayList<TaggedSelection> values, boolean hideIcons, Typeface normalTypeface, Typeface selectedTypeface, Integer limit, int selectedCount) {
		super(context, R.layout.selection_item, values);
		this.context = context;
		this.hideIcons = hideIcons;
		this.limit = limit;
		this.selectedCount = selectedCount;
		this.normalTypeface = normalTypeface;
		this.selectedTypeface = selectedTypeface;
		// Both colors resolve to the accent color, so active and inactive labels differ only in
		// typeface and icon.
		this.selectedColor = context.getResources().getColor(R.color.accent);
		this.normalColor = context.getResources().getColor(R.color.accent);	
	}
	
	public void decrementSelected(){
		this.selectedCount--;
	}
	
	public void incrementSelected(){
		this.selectedCount++;
	}
	
	public Integer getLimit() { return limit; }
	public int getSelectedCount() { return selectedCount; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		TaggedSelection displayedSelection = getItem(position); 
		ViewHolder holder;
		
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.selection_item, parent, false);	
			holder = new ViewHolder();
			holder.label = (TextView) convertView.findViewById(R.id.selection_label);
			holder.icon = (ImageView) convertView.findViewById(R.id.selection_icon);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.label.setText(displayedSelection.getCode());
		
		// Active items show the check mark unless hideIcons is set.
		if(displayedSelection.getActive()){
			holder.label.setTextColor(selectedColor);
			holder.label.setTypeface(selectedTypeface);
			if(hideIcons){
				holder.icon.setVisibility(View.GONE);
			}else{
				holder.icon.setVisibility(View.VISIBLE);
				holder.icon.setImageResource(R.drawable.check_mark);
			}
		}
		else {
			holder.label.setTextColor(normalColor);
			holder.label.setTypeface(normalTypeface);
			if(hideIcons){
				holder.icon.setVisibility(View.GONE);
			}else{
				// INVISIBLE rather than GONE keeps the icon's space, so inactive labels line up
				// with active ones; with hideIcons every row drops the icon entirely.
				holder.icon.setVisibility(View.INVISIBLE);
			}
		}
		
		return convertView;
	}
	
	static class ViewHolder {
	    TextView label;
	    ImageView icon;
	}

}
