/*
 * Shows streets as buttons labelled with the street name and, when present, its number, and marks
 * selected streets with a different leading icon. getView inflates street_item once per recycled
 * view and caches its button in a ViewHolder tag.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.privodex.model.Street;

import java.util.ArrayList;

public class StreetAdapter2 extends ArrayAdapter<Street> {
	
	Typeface secondaryTypeface;
	Typeface typeface;
	
	public StreetAdapter2(Context context, ArrayList<Street> streets, Typeface secondaryTypeface, Typeface typeface) {
		super(context, 0, streets);
		
		this.secondaryTypeface = secondaryTypeface;
		this.typeface = typeface;
	}
	
	static class ViewHolder {
		Button button;	   
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Get the data item for this position
		Street street = getItem(position);    
		// Check if an existing view is being reused, otherwise inflate the view
		ViewHolder holder;
		if (convertView == null) {
			
			holder = new ViewHolder();
			
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.street_item, parent, false);
			
			holder.button = (Button) convertView.findViewById(R.id.street_button);
			holder.button.setTypeface(this.typeface);
			
			convertView.setTag(holder);
		}
		else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// A null number shows the name alone; otherwise the label is the name, a space and the
		// number, so "Main" with 12 gives "Main 12".
		holder.button.setText(street.getNumber() == null ? street.getName() : street.getName() +  " " + street.getNumber());
		
		boolean isSelected = street.isSelected();
		
		if(isSelected){
			// Zero ids for the top, right and bottom sides mean no drawable there; both branches
			// set the leading icon, so a recycled button never keeps the old state.
			holder.button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.street_selected, 0, 0, 0);
		}else{
			holder.button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.street_unselected, 0, 0, 0);
		}
		
		
		return convertView;
	}

}
