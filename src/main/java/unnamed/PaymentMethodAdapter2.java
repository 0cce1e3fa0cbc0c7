/*
 * Shows payment method filter choices as a grouped list in which some items are group headers and
 * the rest are selectable rows. The constructor looks up four row background drawables by name.
 * Each row's position string decides which background it gets and whether a separator shows.
 * getView inflates payment_method_item once per recycled view and caches its children in a
 * ViewHolder tag. It then binds either the header icon and title or the row's localized
 * description, restaurant count and selected state.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privodex.model.filter.PaymentMethodForRefine;

import java.util.ArrayList;

public class PaymentMethodAdapter2 extends ArrayAdapter<PaymentMethodForRefine> {
	
	/**
	 * getItem reads the list given to the superclass, so pointing this field at another list does
	 * not change the rows shown.
	 */
	private ArrayList<PaymentMethodForRefine> paymentMethods;
	
	/**
	 * True when the device locale's language is "pt", ignoring case; it selects the Portuguese
	 * description, and any other language gets the Spanish one.
	 */
	boolean isPortuguese;
	Typeface selectedTypeface;
	Typeface normalTypeface;
	
	private int textColor;
	
	/**
	 * Drawable ids resolved by name; each is 0 if the name is not found, and setBackgroundResource
	 * treats 0 as no background.
	 */
	private int topBackground;
	private int middleBackground;
	private int bottomBackground;
	private int aloneBackground;
	
	public PaymentMethodAdapter2(Activity activity, ArrayList<PaymentMethodForRefine> paymentMethods, Typeface normalTypeface, Typeface selectedTypeface) {
		super(activity, 0, paymentMethods);
		
		this.setPaymentMethods(paymentMethods);
		
        this.isPortuguese = activity.getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("pt");
		this.textColor = activity.getResources().getColor(R.color.accent);
		this.normalTypeface = normalTypeface;
		this.selectedTypeface = selectedTypeface;
		
		try {
			this.topBackground = this.getDrawableId("white_balloon_top_selector", activity);
			this.middleBackground = this.getDrawableId("white_balloon_middle_rect_selector", activity);
			this.aloneBackground = this.getDrawableId("white_balloon_alone_selector", activity);
			this.bottomBackground = this.getDrawableId("white_balloon_bottom_selector", activity);
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns the drawable id for a name, or 0 when the name is not found or the lookup throws.
	 */
	private int getDrawableId(String name, Context context){
		int result = 0;
		try {
			result =  context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		} catch(Exception ex){
			Log.e("DeliveryApp", "Failure to get drawable id.", ex);
		}
		return result;
	}
	
	/**
	 * Holds the views of one inflated row, stored as its tag; a single layout holds both the
	 * header and row parts, and getView toggles between them.
	 */
	static class ViewHolder {
		
		RelativeLayout backgroundLayout;
		RelativeLayout headerLayout;
		TextView descriptionText;
	    TextView countText;
	    ImageView checkIcon;
	    
	    RelativeLayout rowLayout;
	    
	    ImageView headerIcon;
	    TextView headerTitle;
	    
	    View separator;
	    
	}
	
	public ArrayList<PaymentMethodForRefine> getPaymentMethods() {
		return paymentMethods;
	}
	
	public void setPaymentMethods(ArrayList<PaymentMethodForRefine> paymentMethods) {
		this.paymentMethods = paymentMethods;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		PaymentMethodForRefine paymentMethod = getItem(position);
		ViewHolder holder;
		
		if (convertView == null) {
			holder = new ViewHolder();
			
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.payment_method_item, parent, false);
			
			holder.headerLayout = (RelativeLayout) convertView.findViewById(R.id.header_layout);
			holder.backgroundLayout = (RelativeLayout) convertView.findViewById(R.id.background_layout);
			holder.descriptionText = (TextView) convertView.findViewById(R.id.description_text);
			holder.countText = (TextView) convertView.findViewById(R.id.count_text);
			holder.checkIcon = (ImageView) convertView.findViewById(R.id.check_icon);
			holder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.row_layout);
			holder.headerIcon = (ImageView) convertView.findViewById(R.id.header_icon);
			holder.headerTitle = (TextView) convertView.findViewById(R.id.header_title);
			
			// The normal typeface and the accent text color are set once here; getView swaps the
			// typeface on each bind according to selection state.
			holder.descriptionText.setTypeface(this.normalTypeface);
			holder.countText.setTypeface(this.normalTypeface);
			
			holder.headerTitle.setTypeface(this.selectedTypeface);
			
			holder.descriptionText.setTextColor(this.textColor);
			holder.countText.setTextColor(this.textColor);
			
			holder.separator = convertView.findViewById(R.id.separator);
			
			convertView.setTag(holder);
		}
		else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Header items hide the row background layout, show the header layout, and make the row
		// neither focusable nor clickable, so a header cannot be picked.
		if(paymentMethod.isHeader()){
			
			holder.backgroundLayout.setVisibility(View.GONE);
			holder.headerLayout.setVisibility(View.VISIBLE);
			
			holder.rowLayout.setFocusable(false);
			
			holder.rowLayout.setClickable(false);
			
			// Header type "online" selects the online icon and title, and "not-online" selects the
			// offline ones.
			if(paymentMethod.getHeaderType().equals("online")){
				
				// The getDrawable overload that takes a theme exists only from Lollipop on, so
				// older releases use the one-argument form.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					holder.headerIcon.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.online_payment, this.getContext().getTheme()));
				} else {
					holder.headerIcon.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.online_payment));
				}
				
				holder.headerTitle.setText(this.getContext().getString(R.string.online_payment_header));
				
			}else if(paymentMethod.getHeaderType().equals("not-online")){
				
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					holder.headerIcon.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.offline_payment, this.getContext().getTheme()));
				} else {
					holder.headerIcon.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.offline_payment));
				}
				
				holder.headerTitle.setText(this.getContext().getString(R.string.offline_payment_header));
				
			}
			
			
		}else{
			
			holder.backgroundLayout.setVisibility(View.VISIBLE);
			holder.headerLayout.setVisibility(View.GONE);
			
			// The position string sets the balloon shape: "top" and "middle" rows show the
			// separator below them, while "alone" and "bottom" rows end the group and hide it.
			if(paymentMethod.getBackground().equals("top")){
				
				holder.backgroundLayout.setBackgroundResource(this.topBackground);
				holder.separator.setVisibility(View.VISIBLE);
			
			}else if(paymentMethod.getBackground().equals("middle")){
				
				holder.backgroundLayout.setBackgroundResource(this.middleBackground);
				holder.separator.setVisibility(View.VISIBLE);
				
			}else if(paymentMethod.getBackground().equals("alone")){
				
				holder.backgroundLayout.setBackgroundResource(this.aloneBackground);
				holder.separator.setVisibility(View.GONE);
				
			}else if(paymentMethod.getBackground().equals("bottom")){
				
				holder.backgroundLayout.setBackgroundResource(this.bottomBackground);
				holder.separator.setVisibility(View.GONE);
				
			}
			
			if(this.isPortuguese){
				holder.descriptionText.setText(paymentMethod.getDescriptionPT());
			}else{
				holder.descriptionText.setText(paymentMethod.getDescriptionES());
			}
			
			// Shows the number of restaurant ids in brackets, so three ids give "(3)"; a null list
			// shows empty text.
			if(paymentMethod.getRestaurantsIds() != null){
				holder.countText.setText("(" + String.valueOf(paymentMethod.getRestaurantsIds().size()) + ")");
			}else{
				holder.countText.setText("");
			}
			
			
			// Both branches set both typefaces and the check icon, so a recycled view never keeps
			// the previous row's selection look.
			if(paymentMethod.isSelected()){
				
				holder.descriptionText.setTypeface(this.selectedTypeface);
				holder.countText.setTypeface(this.selectedTypeface);
				holder.checkIcon.setVisibility(View.VISIBLE);
				
			}else{
				
				holder.countText.setTypeface(this.normalTypeface);
				holder.descriptionText.setTypeface(this.normalTypeface);
				holder.checkIcon.setVisibility(View.GONE);
			}
			
		}
		
		return convertView;
	}
	
}
