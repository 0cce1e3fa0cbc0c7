/*
 * Renders a list of orders in which each item is either a section header or an order row,
 * depending on whether the item's header text is empty. The constructor resolves every color,
 * icon, string and typeface once, so getView only binds data. getView inflates order_item once per
 * recycled view and caches its children in a ViewHolder stored as the view's tag. It then resets
 * visibility for the header or order case before filling in restaurant status, review state, the
 * order date and one TextView per detail line. Accept and reject taps on non-pending orders call
 * the listener with the bound order and true or false.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privodex.model.OrdersListData;
import com.privodex.utils.MonthNames;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Adapter for the user's orders. Displays each order and forwards accept/reject clicks to the listener.
 */
public class OrdersAdapter extends ArrayAdapter<OrdersListData> {
	
	/**
	 * Prints at most two decimals and drops trailing zeros, so a discount of 15.0 shows as "15"
	 * and 12.5 shows as "12.5".
	 */
	private DecimalFormat priceFormat = new DecimalFormat("0.##");
	protected LayoutInflater inflater;
	/**
	 * Detail text size in the unit that the one-argument setTextSize reads as scaled pixels; it is
	 * set in the constructor.
	 */
	private int detailTextSize;
	protected Context context;
	/**
	 * Called without a null check when accept or reject is tapped on a non-pending order.
	 */
	private OrdersListeners.OrdersListener listener;
	String discountLabel;
	String discountSuffix;
	String reviewLabel;
	String reviewedLabel;
	String pendingLabel;
	String opensAtPrefix;
	String closedLabel;
	String dateTimeSeparator;
	/**
	 * Header text that means the header has no detail; when an item's header text equals it, the
	 * detail line is hidden.
	 */
	String emptyHeaderText;
	Typeface headerTypeface;
	Typeface bodyTypeface = null;
	Typeface boldTypeface = null;
	int activeColor;
	int detailColor;
	int discountColor;
	int opensSoonColor;
	/**
	 * Dim state list used for the status button of closed restaurants and for the review button
	 * when no review can be written.
	 */
	ColorStateList dimColorStateList;
	int closedColor;
	/**
	 * Resource id found by name, so it is 0 if no drawable has that name.
	 */
	int discountBackground;
	
	Drawable reviewIcon;
	Drawable noReviewIcon;
	Drawable openIcon;
	Drawable closedIcon;
	
	public OrdersAdapter(Activity activity, ArrayList<OrdersListData> storeList, OrdersListeners.OrdersListener listener, Typeface bodyTypeface, Typeface boldTypeface, Typeface headerTypeface){
		// Layout and text view ids are both 0 because getView inflates its own layout and never
		// uses the superclass's default row.
		super(activity, 0, 0, storeList);
		this.context = activity;
		this.opensSoonColor = activity.getResources().getColor(R.color.opens_soon);
		this.closedColor = activity.getResources().getColor(R.color.closed);
		this.discountColor = activity.getResources().getColor(R.color.discount);
		this.detailColor = activity.getResources().getColor(R.color.detail_text);
		this.dimColorStateList = activity.getResources().getColorStateList(R.color.dim_text);
		this.activeColor = activity.getResources().getColor(R.color.accent);
		this.discountBackground = this.getDrawableId("shape_user_orders_green_background", activity);
		this.reviewIcon = activity.getResources().getDrawable(R.drawable.review_enabled);
		this.noReviewIcon = activity.getResources().getDrawable(R.drawable.review_disabled);
		this.openIcon = activity.getResources().getDrawable(R.drawable.restaurant_open);
		this.closedIcon = activity.getResources().getDrawable(R.drawable.restaurant_closed);
		this.listener = listener;
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.bodyTypeface = bodyTypeface;
		this.boldTypeface = boldTypeface;
		this.headerTypeface = headerTypeface;
		// Converts the dimension from pixels back to density-independent units, so a 14dp value on
		// a density 2.0 screen gives 28 / 2 = 14; the int cast drops any fraction.
		this.detailTextSize = (int)(activity.getResources().getDimension(R.dimen.order_detail_text_size) / activity.getResources().getDisplayMetrics().density);
		
		this.discountLabel = activity.getString(R.string.discount_label);
		this.discountSuffix = activity.getString(R.string.discount_suffix);
		this.reviewLabel = activity.getString(R.string.review_label);
		this.pendingLabel = activity.getString(R.string.pending_label);
		this.reviewedLabel = activity.getString(R.string.reviewed_label);
		this.opensAtPrefix = activity.getString(R.string.opens_at_prefix);
		this.closedLabel = activity.getString(R.string.closed_label);
		this.dateTimeSeparator = activity.getString(R.string.date_time_separator);
		this.emptyHeaderText = activity.getString(R.string.empty_header_text);
		
		// On low-density screens the computed size is replaced by a fixed 15; every other density
		// keeps the computed value.
		switch(activity.getResources().getDisplayMetrics().densityDpi) {
		    case DisplayMetrics.DENSITY_LOW:
			    this.detailTextSize = 15;
			    break;
		    default:
		        break;
		}
	}
	
	/**
	 * Holds the child views of one inflated row so that recycled rows skip findViewById; it is
	 * stored as the row's tag and read back on reuse.
	 */
	static class ViewHolder {
		
		TextView restaurantName;
		TextView discountText;
		TextView dateText;
		LinearLayout detailsContainer;
	    Button reviewButton;
	    Button statusButton;
	    FrameLayout acceptButton;
	    FrameLayout rejectButton;
	    TextView headerText;
	    TextView headerDetail;
	    View divider;
	    LinearLayout statusRow;
	    LinearLayout actionRow;
	}
	
	/**
	 * Resolves a drawable id from its name at runtime; getIdentifier returns 0 for an unknown
	 * name, and 0 is also returned, after logging, if the lookup throws.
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
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	
		final OrdersListData orderData = getItem(position);    
		ViewHolder holder;
		
		// Any exception during binding is printed and swallowed, and the row view is returned in
		// whatever state it had reached.
		try {
		
			// Typefaces are applied only when the row is first inflated, because they are the same
			// for every item and stay set through recycling.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.order_item, parent, false);
				
				holder = new ViewHolder();
				
				holder.restaurantName = (TextView) convertView.findViewById(R.id.restaurant_name);
				holder.discountText = (TextView) convertView.findViewById(R.id.discount_text);
				holder.dateText = (TextView) convertView.findViewById(R.id.order_date);
				holder.detailsContainer = (LinearLayout) convertView.findViewById(R.id.details_container);
				holder.reviewButton = (Button) convertView.findViewById(R.id.review_button);
				holder.statusButton = (Button) convertView.findViewById(R.id.status_button);
				holder.acceptButton = (FrameLayout) convertView.findViewById(R.id.accept_button);
				holder.rejectButton = (FrameLayout) convertView.findViewById(R.id.reject_button);
				
				holder.restaurantName.setTypeface(headerTypeface);
				holder.discountText.setTypeface(headerTypeface);
				holder.dateText.setTypeface(bodyTypeface);
				holder.reviewButton.setTypeface(boldTypeface);
				holder.statusButton.setTypeface(boldTypeface);
				
				holder.headerText = (TextView) convertView.findViewById(R.id.header_text);
				holder.headerDetail = (TextView) convertView.findViewById(R.id.header_detail);
				holder.headerText.setTypeface(boldTypeface);
				holder.headerDetail.setTypeface(bodyTypeface);
				
				holder.statusRow = (LinearLayout) convertView.findViewById(R.id.status_row);
				holder.actionRow = (LinearLayout) convertView.findViewById(R.id.action_row);
				
				holder.divider = convertView.findViewById(R.id.divider);
				
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// A non-empty header text makes the item a section header, so every order widget is
			// hidden and only the header, plus perhaps its detail, shows. A null header text
			// throws here and is caught below.
			if(!orderData.getHeaderText().equals("")){
				
				holder.statusRow.setVisibility(View.GONE);
				holder.actionRow.setVisibility(View.GONE);
				holder.restaurantName.setVisibility(View.GONE);
				holder.discountText.setVisibility(View.GONE);
				holder.dateText.setVisibility(View.GONE);
				holder.detailsContainer.setVisibility(View.GONE);
				holder.reviewButton.setVisibility(View.GONE);
				holder.statusButton.setVisibility(View.GONE);
				holder.acceptButton.setVisibility(View.GONE);
				holder.rejectButton.setVisibility(View.GONE);
				
				holder.headerText.setVisibility(View.VISIBLE);
				holder.headerText.setText(orderData.getHeaderText());
				// Compares the text now shown against the string loaded in the constructor to
				// decide whether the detail line appears.
				if(holder.headerText.getText().toString().equals(this.emptyHeaderText))
					holder.headerDetail.setVisibility(View.GONE);
				else
					holder.headerDetail.setVisibility(View.VISIBLE);
				holder.divider.setVisibility(View.GONE);
				
			}else{
			
				// Everything hidden for headers is shown again here, because a recycled view may
				// last have displayed a header.
				holder.statusRow.setVisibility(View.VISIBLE);
				holder.actionRow.setVisibility(View.VISIBLE);
				holder.restaurantName.setVisibility(View.VISIBLE);
				holder.discountText.setVisibility(View.VISIBLE);
				holder.dateText.setVisibility(View.VISIBLE);
				holder.detailsContainer.setVisibility(View.VISIBLE);
				holder.reviewButton.setVisibility(View.VISIBLE);
				holder.statusButton.setVisibility(View.VISIBLE);
				holder.acceptButton.setVisibility(View.VISIBLE);
				holder.rejectButton.setVisibility(View.VISIBLE);
				
				holder.headerText.setVisibility(View.GONE);
				holder.headerDetail.setVisibility(View.GONE);
				
				// Pending orders keep the status row but hide the action row and divider, so
				// accept and reject are not offered.
				if(orderData.isPendingOrder()){
					
					holder.statusRow.setBackgroundResource(R.drawable.pending_order_background);
					holder.statusRow.setVisibility(View.VISIBLE);
					holder.actionRow.setVisibility(View.GONE);
					holder.divider.setVisibility(View.GONE);
				}else{
					
					holder.statusRow.setBackgroundResource(R.drawable.order_background);
					holder.statusRow.setVisibility(View.VISIBLE);
					holder.actionRow.setVisibility(View.VISIBLE);
					
					holder.divider.setVisibility(View.VISIBLE);
					
					// Listeners are attached again on every bind so they capture this position's
					// order, not the one a recycled view showed before.
					holder.acceptButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							listener.onOrdersLoaded(orderData, true);
						}
					});
					
					holder.rejectButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							listener.onOrdersLoaded(orderData, false);
						}
					});
				}
				
				holder.restaurantName.setText(orderData.getRestaurantName());
				
				// getOpened picks the status display: 1 shows an optional discount, 2 shows the
				// opening time, and any value above 2 shows the closed label with a dimmed status
				// button.
				if(orderData.getOpened().equals(1)){
					if(orderData.getRestaurantDiscount() > 0){
						holder.discountText.setTextColor(this.discountColor);
						// A discount of 15.0 gives discountLabel, a space, "15% ", then
						// discountSuffix.
						holder.discountText.setText(this.discountLabel + " " + priceFormat.format(orderData.getRestaurantDiscount()) + "% " + discountSuffix);
						holder.discountText.setVisibility(View.VISIBLE);
						holder.discountText.setBackgroundResource(this.discountBackground);
					}else{
						holder.discountText.setVisibility(View.GONE);
					}
					
					holder.statusButton.setTextColor(this.activeColor);
					holder.statusButton.setCompoundDrawablesWithIntrinsicBounds(openIcon, null, null, null);				
					
				}else if(orderData.getOpened().equals(2)){
					holder.discountText.setTextColor(this.opensSoonColor);
					// Keeps the part after the "T" and shows its hours and minutes, so a time part
					// of "18:30:00" becomes opensAtPrefix plus "18:30". A value without "T" or ":"
					// throws and is caught below.
					String[] splittedDate = orderData.getRestaurantOpensAt().split("T");
		        	String[] hourData = splittedDate[1].split(":");
					holder.discountText.setBackgroundResource(R.color.opens_soon_background);
					holder.discountText.setText(this.opensAtPrefix + " " + hourData[0] + ":" + hourData[1]);
					holder.discountText.setVisibility(View.VISIBLE);
					holder.statusButton.setTextColor(this.activeColor);
					holder.statusButton.setCompoundDrawablesWithIntrinsicBounds(openIcon, null, null, null);
				}else if(orderData.getOpened() > 2){
					holder.discountText.setTextColor(this.closedColor);
					holder.discountText.setText(this.closedLabel);
					holder.discountText.setBackgroundResource(R.color.closed_background);
					holder.discountText.setVisibility(View.VISIBLE);
					holder.statusButton.setTextColor(this.dimColorStateList);
					holder.statusButton.setCompoundDrawablesWithIntrinsicBounds(closedIcon, null, null, null);				
					
				}
				
				// Any existing review shows the reviewed styling, whether or not reviews are still
				// accepted.
				if(!orderData.isAcceptsReview() && orderData.getReview() == null){
					holder.reviewButton.setTextColor(this.dimColorStateList);
					holder.reviewButton.setCompoundDrawablesWithIntrinsicBounds(noReviewIcon, null, null, null);
					holder.reviewButton.setText(this.reviewLabel);
				}else if(orderData.isAcceptsReview() && orderData.getReview() == null){
					holder.reviewButton.setTextColor(this.activeColor);
					holder.reviewButton.setCompoundDrawablesWithIntrinsicBounds(reviewIcon, null, null, null);				
					holder.reviewButton.setText(this.reviewLabel);
				}else if(orderData.getReview() != null){
					holder.reviewButton.setTextColor(this.activeColor);
					holder.reviewButton.setCompoundDrawablesWithIntrinsicBounds(reviewIcon, null, null, null);				
					holder.reviewButton.setText(this.reviewedLabel);
				}
				
				// The registered date is split at "T" into a year-month-day part and an
				// hours:minutes part. It is shown as the day, the short month name with a period,
				// the year, the separator, then hours:minutes.
				String[] splittedDate = orderData.getRegisteredDate().split("T");
				String[] dateData = splittedDate[0].split("-");
				String[] hourData = splittedDate[1].split(":");
				
				holder.dateText.setText(dateData[2] + " " + MonthNames.getShortName(dateData[1]) + ". " + dateData[0] + this.dateTimeSeparator + hourData[0] + ":" + hourData[1]);
				
				// Clears the detail lines left by whichever order this recycled view showed
				// before; without this, lines would pile up on each bind.
				holder.detailsContainer.removeAllViews();
				
				for(int i = 0; i < orderData.getDetailsMinimized().size(); i++){
					
					// One TextView is built in code for each detail, showing the quantity, a space
					// and the product name.
					TextView details = new TextView(context);
					
					details.setTypeface(boldTypeface);
					details.setTextColor(this.detailColor);
					// The one-argument setTextSize takes scaled pixels, which is why the
					// constructor converted the dimension from pixels to density-independent
					// units.
					details.setTextSize(this.detailTextSize);
					details.setText(orderData.getDetailsMinimized().get(i).getQuantity() + " " +  orderData.getDetailsMinimized().get(i).getProductName());
					
					holder.detailsContainer.addView(details);
				}
			}
        
		} catch(Exception ex){
			ex.printStackTrace();
		}
        
        return convertView;
    }	
	
}
