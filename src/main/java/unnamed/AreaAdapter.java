/*
 * Renders a sectioned list of areas for a ListView. Each ListItem is either a NamedSection header,
 * drawn bold on a transparent background, or an Area whose background string picks one of four
 * grouped balloon drawables and whose selected flag picks the typeface. The constructor resolves
 * the drawable ids by name once. getView then reuses them on every bind, through a ViewHolder kept
 * in the row's tag.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privodex.model.Area;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class AreaAdapter extends ArrayAdapter<ListItem> {

	/**
	 * Drawable ids resolved by name in the constructor. Each is 0 when the name is unknown or the
	 * lookup threw, and setBackgroundResource(0) then leaves the row without a background.
	 */
	private int aloneBackground;
	private int topBackground;
	private int middleBackground;
	private int bottomBackground;
	
	private int transparentBackground;
	
	private int normalTextColor;
	private int selectedTextColor;

    /**
     * Section titles and selected areas use the bold face; unselected areas use the regular one.
     */
    Typeface boldTypeface;
    Typeface regularTypeface;
    
	public AreaAdapter(Context context, ArrayList<ListItem> values, 
    		Typeface regularTypeface, Typeface boldTypeface) {
        // Layout resource 0 is passed because getView inflates area_list_item itself rather than
        // relying on the superclass's view code.
        super(context, 0, values);
        // Both colors are read from the same color resource, so selected and normal rows differ
        // only by typeface.
        this.normalTextColor = context.getResources().getColor(R.color.area_text);
        this.selectedTextColor = context.getResources().getColor(R.color.area_text);
        this.regularTypeface = regularTypeface;
        this.boldTypeface = boldTypeface;
		try{
	        aloneBackground = getDrawableId("white_balloon_alone_selector", context);
	        topBackground = getDrawableId("white_balloon_top_selector", context);
	        middleBackground = getDrawableId("white_balloon_middle_rect_selector", context);
	        bottomBackground = getDrawableId("white_balloon_bottom_selector", context);
	        transparentBackground = getDrawableId("transparent_item_selector", context);
		}catch(Exception e){
			e.printStackTrace();
		}
   }
    
    //Helper method to look up the drawable id by name
    
    private int getDrawableId(String name, Context c){
    	// Stays 0 if the lookup throws. getIdentifier also returns 0 for a name it can't find, so
    	// callers get 0 in both failure cases.
    	int drawableId = 0;
        try {
        	drawableId = c.getResources().getIdentifier(name, "drawable", c.getPackageName());
        } catch (Exception e) {
            Log.e("OrderApp", "Failure to get drawable id.",e);
        }
        return drawableId;
    	
    }
    
    @Override
    public View getView(int position, View view, ViewGroup parent) {
    	ListItem item = getItem(position);
        
    	ViewHolder holder;

        // A new row is inflated and its views are looked up once; a recycled row gets them back
        // from its tag instead.
        if (view == null) {
        	holder = new ViewHolder();
        	LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.area_list_item, parent, false);
            holder.titleLabel = (TextView) view.findViewById(R.id.area_title_label);
            holder.rootLayout = (RelativeLayout) view.findViewById(R.id.area_root_layout);
            holder.backgroundLayout = (RelativeLayout) view.findViewById(R.id.area_background_layout);
            holder.titleLabel.setTypeface(regularTypeface);
            holder.separator = view.findViewById(R.id.area_separator);
            view.setTag(holder);
        } else {
        	holder = (ViewHolder) view.getTag();
        }
        
        holder.titleLabel.bringToFront();
        // Section rows hide the separator and clear the balloon background. The title color and
        // typeface are set here too, because the recycled view may last have shown an area.
        if(item.isSection()){
        	holder.separator.setVisibility(View.GONE);
        	NamedSection section = (NamedSection) item;
        	holder.titleLabel.bringToFront();
        	holder.backgroundLayout.setBackgroundResource(transparentBackground);
        	holder.titleLabel.setTextColor(selectedTextColor);
        	holder.titleLabel.setTypeface(boldTypeface);
        	holder.titleLabel.setText(section.getName());
        }else {
	        // The background string picks the balloon shape: top and middle rows show the
	        // separator, while bottom and alone rows hide it. Any other value leaves the
	        // background and separator as the recycled row last had them.
	        Area area = (Area) item;
	        if(area.getBackground().equals("top")){
	        	holder.backgroundLayout.setBackgroundResource(topBackground);
	        	holder.separator.setVisibility(View.VISIBLE);
	        }else if(area.getBackground().equals("middle")){
	        	holder.backgroundLayout.setBackgroundResource(middleBackground);
	        	holder.separator.setVisibility(View.VISIBLE);
	        }else if(area.getBackground().equals("bottom")){
	        	holder.backgroundLayout.setBackgroundResource(bottomBackground);
	        	holder.separator.setVisibility(View.GONE);
	        }else if(area.getBackground().equals("alone")){
	        	holder.backgroundLayout.setBackgroundResource(aloneBackground);
	        	holder.separator.setVisibility(View.GONE);
	        }
	        
	        // Color and typeface are set in both branches, because a recycled row may still carry
	        // the bold style of a section or of a selected area.
	        if(area.isSelected()){
	        	holder.titleLabel.setTextColor(selectedTextColor);
	        	holder.titleLabel.setTypeface(boldTypeface);
	        }else {
	            holder.titleLabel.setTextColor(normalTextColor);
	            holder.titleLabel.setTypeface(regularTypeface);
	        }
	
	        holder.titleLabel.setText(area.getName());
        }
        
        return view;
    }
    
    /**
     * Caches one row's views so that rebinding a recycled row skips findViewById.
     */
    static class ViewHolder {
        
    	TextView titleLabel;
        
        RelativeLayout rootLayout;
        
        RelativeLayout backgroundLayout;
        
        View separator;
        
    }

}
