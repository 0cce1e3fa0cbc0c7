/*
 * Binds RestaurantEntry rows to list rows that show either a delivery header or a restaurant body
 * with a logo, a name and a stamp card. Selected entries become headers, whose color, margin and
 * text depend on the active and compact flags and on the entry's note. Other entries become
 * bodies, whose logo Picasso fetches from a base URL chosen by screen density. For the stamp card,
 * buildStampSlots first maps slot indices to the holder's views, and updateStamps then styles
 * them, so the two must run in that order. Views are found once per inflated row and cached in a
 * ViewHolder kept in the row's tag.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privodex.model.Restaurant;
import com.privodex.services.core.WebClient;
import com.privodex.utils.ResizeTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class RestaurantAdapter2 extends ArrayAdapter  {

    /**
     * Prefix joined to each restaurant's logo value. The constructor replaces this empty string
     * with a path chosen from the screen density.
     */
    String imageBaseUrl = "";
    /**
     * When true, not_delivers headers lose their 10dp top margin. It is read on each bind, so a
     * change shows only on rows drawn afterwards.
     */
    private boolean compact = false;
    /**
     * When false, every header row shows the closed message instead of a delivery count, whatever
     * its note says.
     */
    private boolean active = true;

    Context context;
    /**
     * Backing list for getCount and getRestaurant. It starts as the same list given to the
     * superclass, but setRestaurants can replace it.
     */
    private List<RestaurantEntry> restaurants;

    Typeface boldTypeface;
    Typeface mediumTypeface;
    Typeface regularTypeface;
    Typeface lightTypeface;

    /**
     * Supplies density for dp-to-pixel conversions (15dp is 30px at density 2.0) and densityDpi
     * for choosing the image path.
     */
    DisplayMetrics displayMetrics;

    /**
     * Reward label colors for a card that is full and for one that is not yet full.
     */
    private int stampActiveColor;
    private int stampInactiveColor;

    /**
     * Header background and text colors for the delivers note. The not-delivered pair below also
     * styles closed headers.
     */
    private int deliveredColor;
    private int deliveredTextColor;

    private int notDeliveredColor;
    private int notDeliveredTextColor;

    /**
     * Header wording; the singular form is used only when the entry's position is exactly 1.
     */
    String deliveredPluralText;
    String deliveredSingularText;

    String notDeliveredPluralText;
    String notDeliveredSingularText;

    /**
     * Message shown on every header while the adapter is inactive.
     */
    String closedText;
    
    public RestaurantAdapter2(Activity context, ArrayList<RestaurantEntry> rows,
    		String deliveredPluralText, String deliveredSingularText, String notDeliveredPluralText, String notDeliveredSingularText,
    		Typeface lightTypeface, Typeface regularTypeface, Typeface mediumTypeface, Typeface boldTypeface) {
        // Layout resource 0 is passed because getView inflates restaurant_list_item itself.
        super(context, 0, rows);
        this.context = context;
        this.restaurants = rows;
        this.boldTypeface = boldTypeface;
        this.mediumTypeface = mediumTypeface;
        this.regularTypeface = regularTypeface;
        this.lightTypeface = lightTypeface;
        displayMetrics = context.getResources().getDisplayMetrics();
    	// Colors and texts are cached once, so binding a row does no color or string lookups.
    	stampActiveColor = context.getResources().getColor(R.color.stamp_full_text);
    	stampInactiveColor = context.getResources().getColor(R.color.stamp_default_text);
    	deliveredColor = context.getResources().getColor(R.color.delivers_header_background);
    	deliveredTextColor = context.getResources().getColor(R.color.delivers_header_text);
    	notDeliveredColor = context.getResources().getColor(R.color.not_delivers_header_background);
    	notDeliveredTextColor = context.getResources().getColor(R.color.not_delivers_header_text);
    	this.deliveredPluralText = deliveredPluralText;
    	this.deliveredSingularText = deliveredSingularText;
    	this.notDeliveredPluralText = notDeliveredPluralText;
    	this.notDeliveredSingularText = notDeliveredSingularText;
    	closedText = context.getString(R.string.closed_message);
        // Maps screen density to an image size. Low gets the small path, medium and high get the
        // medium path, and xhigh, xxhigh and any other value get the large path; for example, a
        // 213 dpi screen falls to the default.
        switch(displayMetrics.densityDpi){
        
        case DisplayMetrics.DENSITY_LOW:
        	imageBaseUrl = WebClient.URL_IMAGE_PATH_SMALL;
            break;
        case DisplayMetrics.DENSITY_MEDIUM:
        	imageBaseUrl = WebClient.URL_IMAGE_PATH_MEDIUM;
            break;
        case DisplayMetrics.DENSITY_HIGH:
        	imageBaseUrl = WebClient.URL_IMAGE_PATH_MEDIUM;
            break;
        case DisplayMetrics.DENSITY_XHIGH:
        	imageBaseUrl = WebClient.URL_IMAGE_PATH_LARGE;
        	break;
        case DisplayMetrics.DENSITY_XXHIGH:
        	imageBaseUrl = WebClient.URL_IMAGE_PATH_LARGE;
        	break;
        default:
        	imageBaseUrl = WebClient.URL_IMAGE_PATH_LARGE;
        	break;
        }
    }
    
    /**
     * Binds one row. A recycled view reuses its tagged ViewHolder, then the entry's selected flag
     * chooses the header or the body layout. Each branch sets the views it shows, because a
     * recycled row may last have been bound the other way.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder holder;
        // These reads sit outside the try, so an out-of-range position or a null entry throws to
        // the caller rather than being caught below.
        final RestaurantEntry entry = getRestaurant(position);
        final Restaurant restaurant = entry.getRestaurant();

        // Any exception during binding is printed, and the view is returned as far as it had been
        // bound.
        try{
	        // On inflation every child view is found once and given its typeface. Later binds only
	        // change text, colors, visibility and backgrounds.
	        if (view == null) {
	            LayoutInflater inflater = LayoutInflater.from(getContext());
	            view = inflater.inflate(R.layout.restaurant_list_item, parent, false);
	
	            holder = new ViewHolder();
	            
	            holder.rootLayout = (RelativeLayout) view.findViewById(R.id.delivery_header_layout);
	            
	            holder.deliveredCountLabel = (TextView) view.findViewById(R.id.delivery_count_label);
	            holder.deliveredCountLabel.setTypeface(boldTypeface);
	            
	            holder.deliveredTextLabel = (TextView) view.findViewById(R.id.delivery_text_label);
	            holder.deliveredTextLabel.setTypeface(lightTypeface);
	
	            holder.divider = view.findViewById(R.id.restaurant_divider);
	            
	            holder.bodyLayout = (RelativeLayout) view.findViewById(R.id.restaurant_body_layout);
	            
	            holder.logoImage = (ImageView) view.findViewById(R.id.restaurant_logo_image);
	            
	            holder.nameLabel = (TextView) view.findViewById(R.id.restaurant_name_label);
	            holder.nameLabel.setTypeface(regularTypeface);
	            
	            holder.stampsRow = (LinearLayout) view.findViewById(R.id.stamps_row);
	            
	            holder.stampSlot0Layout = (RelativeLayout) view.findViewById(R.id.stamp_slot0_layout);
	            holder.stampSlot0Label = (TextView) view.findViewById(R.id.stamp_slot0_label);
	            holder.stampSlot0Label.setTypeface(regularTypeface);
	            holder.stampSlot0Icon =(ImageView) view.findViewById(R.id.stamp_slot0_icon);
	            holder.stampSlot1Layout = (RelativeLayout) view.findViewById(R.id.stamp_slot1_layout);
	            holder.stampSlot1Label = (TextView) view.findViewById(R.id.stamp_slot1_label);
	            holder.stampSlot1Label.setTypeface(regularTypeface);
	            holder.stampSlot1Icon =(ImageView) view.findViewById(R.id.stamp_slot1_icon);
	            
	            holder.stampSlot2Layout = (RelativeLayout) view.findViewById(R.id.stamp_slot2_layout);
	            holder.stampSlot2Label = (TextView) view.findViewById(R.id.stamp_slot2_label);
	            holder.stampSlot2Label.setTypeface(regularTypeface);
	            holder.stampSlot2Icon =(ImageView) view.findViewById(R.id.stamp_slot2_icon);
	            
	            holder.stampSlot3Layout = (RelativeLayout) view.findViewById(R.id.stamp_slot3_layout);
	            holder.stampSlot3Label = (TextView) view.findViewById(R.id.stamp_slot3_label);
	            holder.stampSlot3Label.setTypeface(regularTypeface);
	            holder.stampSlot3Icon =(ImageView) view.findViewById(R.id.stamp_slot3_icon);
	            
	            holder.stampSlot4Layout = (RelativeLayout) view.findViewById(R.id.stamp_slot4_layout);
	            holder.stampSlot4Label = (TextView) view.findViewById(R.id.stamp_slot4_label);
	            holder.stampSlot4Label.setTypeface(regularTypeface);
	            holder.stampSlot4Icon =(ImageView) view.findViewById(R.id.stamp_slot4_icon);
	            
	            holder.stampSlot5Layout = (RelativeLayout) view.findViewById(R.id.stamp_slot5_layout);
	            holder.stampSlot5Label = (TextView) view.findViewById(R.id.stamp_slot5_label);
	            holder.stampSlot5Label.setTypeface(regularTypeface);
	            holder.stampSlot5Icon =(ImageView) view.findViewById(R.id.stamp_slot5_icon);

	            holder.stampSlot6Layout = (RelativeLayout) view.findViewById(R.id.stamp_slot6_layout);
	            holder.stampSlot6Label = (TextView) view.findViewById(R.id.stamp_slot6_label);
	            holder.stampSlot6Label.setTypeface(regularTypeface);
	            holder.stampSlot6Icon =(ImageView) view.findViewById(R.id.stamp_slot6_icon);

	            holder.stampSlot7Layout = (RelativeLayout) view.findViewById(R.id.stamp_slot7_layout);
	            holder.stampSlot7Label = (TextView) view.findViewById(R.id.stamp_slot7_label);
	            holder.stampSlot7Label.setTypeface(regularTypeface);
	            holder.stampSlot7Icon =(ImageView) view.findViewById(R.id.stamp_slot7_icon);
	            
	            holder.stampSlot8Layout = (RelativeLayout) view.findViewById(R.id.stamp_slot8_layout);
	            holder.stampSlot8Label = (TextView) view.findViewById(R.id.stamp_slot8_label);
	            holder.stampSlot8Label.setTypeface(regularTypeface);
	            holder.stampSlot8Icon =(ImageView) view.findViewById(R.id.stamp_slot8_icon);

	            holder.stampsEndIcon = (ImageView) view.findViewById(R.id.stamps_end_icon);
	            
	            holder.stampsEndLayout = (RelativeLayout) view.findViewById(R.id.stamps_end_layout);
	            holder.stampsEndLabel = (TextView) view.findViewById(R.id.stamps_end_label);
	            holder.stampsEndLabel.setTypeface(regularTypeface);
	            holder.stampsEndSlotIcon =(ImageView) view.findViewById(R.id.stamps_end_slot_icon);
	            
	            holder.stampsTrack = (LinearLayout) view.findViewById(R.id.stamps_track);
	            
	            // Slot 9 is the first slot of the second track.
	            holder.stampSlot9Layout = (RelativeLayout) view.findViewById(R.id.stamp_slot9_layout);
	            holder.stampSlot9Label = (TextView) view.findViewById(R.id.stamp_slot9_label);
	            holder.stampSlot9Label.setTypeface(regularTypeface);
	            holder.stampSlot9Icon =(ImageView) view.findViewById(R.id.stamp_slot9_icon);
	            holder.stampSlot10Layout = (RelativeLayout) view.findViewById(R.id.stamp_slot10_layout);
	            holder.stampSlot10Label = (TextView) view.findViewById(R.id.stamp_slot10_label);
	            holder.stampSlot10Label.setTypeface(regularTypeface);
	            holder.stampSlot10Icon =(ImageView) view.findViewById(R.id.stamp_slot10_icon);

	            holder.stampSlot11Layout = (RelativeLayout) view.findViewById(R.id.stamp_slot11_layout);
	            holder.stampSlot11Label = (TextView) view.findViewById(R.id.stamp_slot11_label);
	            holder.stampSlot11Label.setTypeface(regularTypeface);
	            holder.stampSlot11Icon =(ImageView) view.findViewById(R.id.stamp_slot11_icon);

	            holder.stampSlot12Layout = (RelativeLayout) view.findViewById(R.id.stamp_slot12_layout);
	            holder.stampSlot12Label = (TextView) view.findViewById(R.id.stamp_slot12_label);
	            holder.stampSlot12Label.setTypeface(regularTypeface);
	            holder.stampSlot12Icon =(ImageView) view.findViewById(R.id.stamp_slot12_icon);

	            holder.stampSlot13Layout = (RelativeLayout) view.findViewById(R.id.stamp_slot13_layout);
	            holder.stampSlot13Label = (TextView) view.findViewById(R.id.stamp_slot13_label);
	            holder.stampSlot13Label.setTypeface(regularTypeface);
	            holder.stampSlot13Icon =(ImageView) view.findViewById(R.id.stamp_slot13_icon);

	            holder.stampSlot14Layout = (RelativeLayout) view.findViewById(R.id.stamp_slot14_layout);
	            holder.stampSlot14Label = (TextView) view.findViewById(R.id.stamp_slot14_label);
	            holder.stampSlot14Label.setTypeface(regularTypeface);
	            holder.stampSlot14Icon =(ImageView) view.findViewById(R.id.stamp_slot14_icon);
	            holder.stampSlot15Layout = (RelativeLayout) view.findViewById(R.id.stamp_slot15_layout);
	            holder.stampSlot15Label = (TextView) view.findViewById(R.id.stamp_slot15_label);
	            holder.stampSlot15Label.setTypeface(regularTypeface);
	            holder.stampSlot15Icon =(ImageView) view.findViewById(R.id.stamp_slot15_icon);
	            holder.stampSlot16Layout = (RelativeLayout) view.findViewById(R.id.stamp_slot16_layout);
	            holder.stampSlot16Label = (TextView) view.findViewById(R.id.stamp_slot16_label);
	            holder.stampSlot16Label.setTypeface(regularTypeface);
	            holder.stampSlot16Icon =(ImageView) view.findViewById(R.id.stamp_slot16_icon);

	            holder.stampSlot17Layout = (RelativeLayout) view.findViewById(R.id.stamp_slot17_layout);
	            holder.stampSlot17Label = (TextView) view.findViewById(R.id.stamp_slot17_label);
	            holder.stampSlot17Label.setTypeface(regularTypeface);
	            holder.stampSlot17Icon =(ImageView) view.findViewById(R.id.stamp_slot17_icon);

	            holder.stampsLastIcon = (ImageView) view.findViewById(R.id.stamps_last_icon);
	            
	            holder.stampsLastLayout = (RelativeLayout) view.findViewById(R.id.stamps_last_layout);
	            holder.stampsLastLabel = (TextView) view.findViewById(R.id.stamps_last_label);
	            holder.stampsLastLabel.setTypeface(regularTypeface);
	            holder.stampsLastSlotIcon =(ImageView) view.findViewById(R.id.stamps_last_slot_icon);
	            
	            // Placeholder only; the body branch replaces this list on every bind.
	            holder.stampSlots = new ArrayList<ArrayList<Object>>();
	            
	            holder.stampSlot0Label.setTypeface(regularTypeface);
	            holder.stampSlot1Label.setTypeface(regularTypeface);
	            holder.stampSlot2Label.setTypeface(regularTypeface);
	            holder.stampSlot3Label.setTypeface(regularTypeface);
	            holder.stampSlot4Label.setTypeface(regularTypeface);
	            holder.stampSlot5Label.setTypeface(regularTypeface);
	            holder.stampSlot6Label.setTypeface(regularTypeface);
	            holder.stampSlot7Label.setTypeface(regularTypeface);
	            holder.stampSlot8Label.setTypeface(regularTypeface);
	            holder.stampsEndLabel.setTypeface(regularTypeface);
	            holder.stampSlot9Label.setTypeface(regularTypeface);
	            holder.stampSlot10Label.setTypeface(regularTypeface);
	            holder.stampSlot11Label.setTypeface(regularTypeface);
	            holder.stampSlot12Label.setTypeface(regularTypeface);
	            holder.stampSlot13Label.setTypeface(regularTypeface);
	            holder.stampSlot14Label.setTypeface(regularTypeface);
	            holder.stampSlot15Label.setTypeface(regularTypeface);
	            holder.stampSlot16Label.setTypeface(regularTypeface);
	            holder.stampSlot17Label.setTypeface(regularTypeface);
	            holder.stampsLastLabel.setTypeface(regularTypeface);
	            
	            // The tag carries the holder to later binds of this recycled view.
	            view.setTag(holder);
	        } else {
	            holder = (ViewHolder) view.getTag();
	        }
	
	
	        // Selected entries act as section headers: the restaurant body and divider are hidden,
	        // and only the header layout shows.
	        if(entry.getSelected()){
	        	
	        	holder.bodyLayout.setVisibility(View.GONE);
	        	holder.divider.setVisibility(View.GONE);
	        	holder.rootLayout.setVisibility(View.VISIBLE);
	        	
	        	// Inactive adapter: the count is hidden and the closed text is centered, with 15dp
	        	// padding on every side. At density 1.5 that is 22.5, truncated to 22px by the int
	        	// cast.
	        	if(!active){
	        		holder.rootLayout.setBackgroundColor(notDeliveredColor);
		        	// Fresh layout params with zero margins clear any top margin that a
		        	// not_delivers bind left on this recycled view.
		        	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
			                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		        	params.setMargins(0, 0, 0, 0);
		        	int padding = (int) (15 * displayMetrics.density);
		        	holder.rootLayout.setPadding(padding, padding, padding, padding);
		    		holder.rootLayout.setLayoutParams(params);
		    		holder.deliveredCountLabel.setTextColor(notDeliveredTextColor);
		    		holder.deliveredTextLabel.setTextColor(notDeliveredTextColor);
		    		holder.deliveredCountLabel.setText("");
		    		holder.deliveredCountLabel.setVisibility(View.GONE);		    		
		    		holder.deliveredTextLabel.setGravity(Gravity.CENTER);
		    		holder.deliveredTextLabel.setText(closedText);
	        	}else {
	    	        // The note must be non-null; a null note throws and is caught by the outer
	    	        // catch. A note other than delivers or not_delivers leaves the header styled
	    	        // as it was last bound.
	    	        if(entry.getNote().equals("delivers")){
			    		holder.rootLayout.setBackgroundColor(deliveredColor);
			        	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			        	params.setMargins(0, 0, 0, 0);
			        	// Padding is zeroed because a closed header on this recycled view may have
			        	// set 15dp.
			        	holder.rootLayout.setPadding(0, 0, 0, 0);
			    		holder.rootLayout.setLayoutParams(params);			    		
			    		holder.deliveredCountLabel.setTextColor(deliveredTextColor);
			    		holder.deliveredTextLabel.setTextColor(deliveredTextColor);
			    		// The entry's position is shown as the count. A position of 1 picks the
			    		// singular text; any other value, such as 0, 2 or 7, picks the plural.
			    		holder.deliveredCountLabel.setText(String.valueOf(entry.getPosition()));		
		                holder.deliveredTextLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			    		if(entry.getPosition() == 1){
			    			holder.deliveredTextLabel.setText(deliveredSingularText);
			    		}else {
			    			holder.deliveredTextLabel.setText(deliveredPluralText);
			    		}
		                // Made visible again because a closed header may have hidden the count on
		                // this recycled view.
		                holder.deliveredCountLabel.setVisibility(View.VISIBLE);
	    	        }else if(entry.getNote().equals("not_delivers")){
			    		holder.rootLayout.setBackgroundColor(notDeliveredColor);
			    		holder.deliveredCountLabel.setTextColor(notDeliveredTextColor);
			    		holder.deliveredCountLabel.setVisibility(View.VISIBLE);
			    		holder.deliveredTextLabel.setTextColor(notDeliveredTextColor);
			        	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			        	int margin = 0;
			        	// The top margin sets this header apart from the rows above unless compact
			        	// is on; 10dp becomes 20px at density 2.0.
			        	if(!compact) margin = (int) (10 * displayMetrics.density);
			        	params.setMargins(0, margin, 0, 0);
			        	holder.rootLayout.setPadding(0, 0, 0, 0);
			    		holder.rootLayout.setLayoutParams(params);
			    		holder.deliveredCountLabel.setText(String.valueOf(entry.getPosition()));
			    		holder.deliveredTextLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			    		if(entry.getPosition() == 1){
			    			holder.deliveredTextLabel.setText(notDeliveredSingularText);
			    		}else {
			    			holder.deliveredTextLabel.setText(notDeliveredPluralText);
			    		}	
			    		
			        	holder.deliveredCountLabel.setVisibility(View.VISIBLE);
	    	        }
		    		
	        	}
	    		
	        }else {
		        // A new slot list on each bind keeps views mapped for an earlier restaurant on
		        // this recycled view out of updateStamps.
		        holder.stampSlots = new ArrayList<ArrayList<Object>>();
		        // Skipped when the restaurant has no stamps object.
		        if(!entry.getSelected() && restaurant.getStamps() != null){
	            	// buildStampSlots must run first, because updateStamps reads the list it
	            	// fills. When stamps are null neither runs, and the stamp views keep whatever
	            	// visibility this recycled row last had.
	            	buildStampSlots(holder, restaurant);
	            	updateStamps(holder, restaurant);
		        }

		        // The logo URL is the density-chosen prefix plus the restaurant's logo value. The
		        // ResizeTransform's first argument is 3dp in pixels, for example 9 at density 3.0.
		        // Picasso loads the image asynchronously into the holder's ImageView.
		        Picasso.with(getContext()).load(imageBaseUrl + restaurant.getLogo()).transform(new ResizeTransform((int) (3 * displayMetrics.density), 0)).into(holder.logoImage);
		        
		        holder.nameLabel.setText(restaurant.getName());
	        	
	        	// The body is shown and the header hidden, the reverse of the header branch.
	        	holder.bodyLayout.setVisibility(View.VISIBLE);
	        	holder.divider.setVisibility(View.VISIBLE);
	    		holder.rootLayout.setVisibility(View.GONE);
		        
	        }
        }catch(Exception e){
        	e.printStackTrace();
        }

        return view;
    }    

    /**
     * Styles each slot that buildStampSlots listed. The list has needed + 2 entries: indices below
     * needed are stamps, index needed is the end icon, and needed + 1 is the reward slot. Example:
     * needed 6 and has 4 give 8 slots, with stamps 0–3 filled, 4–5 empty, index 6 the default end
     * icon and index 7 the default reward.
     */
    private void updateStamps(ViewHolder holder, Restaurant data){
    	// An exception, such as from an empty slot list, is printed and leaves the remaining slots
    	// as they were.
    	try{
	        int slotCount = holder.stampSlots.size();
	        
	        boolean isFull = false;
	        boolean hasStamps = false;
	        
	        if(data.getStamps() != null){
	        	// Full once owned reaches needed.
	        	isFull = (data.getStamps().getHas() >= data.getStamps().getNeeded());
	        	// More than 9 needed stamps use the second track, so the first track's end icon
	        	// and layout are hidden. Example: needed 12 and has 12 fill slots 0–11 and give
	        	// the end and reward slots their full drawables. With needed 0, any count of owned
	        	// stamps makes the card full.
	        	hasStamps = data.getStamps().getNeeded() > 9;
	        	if(hasStamps){
		        	holder.stampsTrack.setVisibility(View.VISIBLE);
		        	holder.stampsEndIcon.setVisibility(View.GONE);
		        	holder.stampsEndLayout.setVisibility(View.GONE);
	        	}else {
	        		holder.stampsTrack.setVisibility(View.GONE);
	        	}
	        
		        // Stamp slot i is filled when i < has. The extra check against slotCount - 2 keeps
		        // the end and reward indices out of that branch when has exceeds needed (has 8,
		        // needed 6), since index 6 holds a lone ImageView.
		        for (int i = 0; i < slotCount; i++) {
		
		        	// Only stamp slots are filled; the end icon and reward slots are handled below.
		        	if(i < data.getStamps().getHas() && i < slotCount - 2){
		                ((RelativeLayout) holder.stampSlots.get(i).get(0)).setVisibility(View.VISIBLE);
		                ((TextView) holder.stampSlots.get(i).get(1)).setVisibility(View.GONE);
		                ((ImageView) holder.stampSlots.get(i).get(2)).setBackgroundResource(R.drawable.stamp_filled);
		        	}else if(i == slotCount - 2){
		        		((ImageView) holder.stampSlots.get(i).get(0)).setVisibility(View.VISIBLE);
		        		// The end slot's list holds only an ImageView at index 0, so it is styled
		        		// apart from the three-view slots.
		        		if(isFull){
			        		((ImageView) holder.stampSlots.get(i).get(0)).setBackgroundResource(R.drawable.stamps_end_full);
		        		}else {
			        		((ImageView) holder.stampSlots.get(i).get(0)).setBackgroundResource(R.drawable.stamps_end_default);
		        		}        		
		        	}else if(i == slotCount - 1){
		                ((RelativeLayout) holder.stampSlots.get(i).get(0)).setVisibility(View.VISIBLE);
		                // The reward label color and icon both follow isFull.
		                if(isFull){
			                ((TextView) holder.stampSlots.get(i).get(1)).setTextColor(stampActiveColor);
			                ((ImageView) holder.stampSlots.get(i).get(2)).setBackgroundResource(R.drawable.stamps_reward_full);
		                }else {
			                ((TextView) holder.stampSlots.get(i).get(1)).setTextColor(stampInactiveColor);
			                ((ImageView) holder.stampSlots.get(i).get(2)).setBackgroundResource(R.drawable.stamps_reward_default);
		                }
		        	}else {
		                ((RelativeLayout) holder.stampSlots.get(i).get(0)).setVisibility(View.VISIBLE);
		                ((TextView) holder.stampSlots.get(i).get(1)).setVisibility(View.VISIBLE);
		                ((ImageView) holder.stampSlots.get(i).get(2)).setBackgroundResource(R.drawable.stamp_empty);
		        	}        
		
		        }	        

	        }
        }catch(Exception e){
    		e.printStackTrace();
    	}
        
    }
    
    /**
     * Fills holder.stampSlots with needed + 2 view lists in index order. Stamp slots are stored as
     * layout, label and icon; the end slot holds only its icon; and the reward slot is layout,
     * label and icon. Stamps must be non-null, which getView checks before calling.
     */
    private void buildStampSlots(ViewHolder holder, Restaurant data){
    	boolean hasStamps = false;
    	
    	// Above 9 needed stamps, the end and reward slots come from the second track's last views
    	// instead of the first track's end views. Example: needed 10 maps indices 0–9 to slots
    	// 0–9, index 10 to stampsLastIcon and index 11 to the stampsLast trio.
    	hasStamps = data.getStamps().getNeeded() > 9;
        
        // Hide every stamp slot first; updateStamps shows the ones this restaurant needs.
        RelativeLayout[] allSlotLayouts = {holder.stampSlot0Layout, holder.stampSlot1Layout, holder.stampSlot2Layout,
                holder.stampSlot3Layout, holder.stampSlot4Layout, holder.stampSlot5Layout, holder.stampSlot6Layout,
                holder.stampSlot7Layout, holder.stampSlot8Layout, holder.stampSlot9Layout, holder.stampSlot10Layout,
                holder.stampSlot11Layout, holder.stampSlot12Layout, holder.stampSlot13Layout, holder.stampSlot14Layout,
                holder.stampSlot15Layout, holder.stampSlot16Layout, holder.stampSlot17Layout};
        for(RelativeLayout slotLayout : allSlotLayouts){
            slotLayout.setVisibility(View.GONE);
        }
        
        // The needed and needed + 1 checks come before the stamp cases. So with needed 3, index 3
        // becomes the end slot even though a stamp slot 3 exists.
        for(int i = 0; i < data.getStamps().getNeeded() + 2; i++){

            ArrayList<Object> slot = new ArrayList<Object>();

            if(i == data.getStamps().getNeeded()){
            	
            	if(hasStamps){
            		slot.add(holder.stampsLastIcon);
            	}else {
                	slot.add(holder.stampsEndIcon);
            	}            	
            }else if(i == data.getStamps().getNeeded() + 1){
            	
            	if(hasStamps){
                    slot.add(holder.stampsLastLayout);
                    slot.add(holder.stampsLastLabel);
                    slot.add(holder.stampsLastSlotIcon);
            	}else {
                    slot.add(holder.stampsEndLayout);
                    slot.add(holder.stampsEndLabel);
                    slot.add(holder.stampsEndSlotIcon);
            	}            	
            }else {
                
            	// Stamp views exist for indices 0 to 17; a higher index adds an empty list.
            	if(i == 0){
                	slot.add(holder.stampSlot0Layout);
                    slot.add(holder.stampSlot0Label);
                    slot.add(holder.stampSlot0Icon);
            	}else if(i == 1){            		
	            	slot.add(holder.stampSlot1Layout);
	                slot.add(holder.stampSlot1Label);
	                slot.add(holder.stampSlot1Icon);
            	}else if(i == 2){
	            	slot.add(holder.stampSlot2Layout);
	                slot.add(holder.stampSlot2Label);
	                slot.add(holder.stampSlot2Icon);
            	}else if(i == 3){
	            	slot.add(holder.stampSlot3Layout);
	                slot.add(holder.stampSlot3Label);
	                slot.add(holder.stampSlot3Icon);
            	}else if(i == 4){
	            	slot.add(holder.stampSlot4Layout);
	                slot.add(holder.stampSlot4Label);
	                slot.add(holder.stampSlot4Icon);
            	}else if(i == 5){
	            	slot.add(holder.stampSlot5Layout);
	                slot.add(holder.stampSlot5Label);
	                slot.add(holder.stampSlot5Icon);
            	}else if(i == 6){
	            	slot.add(holder.stampSlot6Layout);
	                slot.add(holder.stampSlot6Label);
	                slot.add(holder.stampSlot6Icon);
            	}else if(i == 7){
	            	slot.add(holder.stampSlot7Layout);
	                slot.add(holder.stampSlot7Label);
	                slot.add(holder.stampSlot7Icon);
            	}else if(i == 8){
	            	slot.add(holder.stampSlot8Layout);
	                slot.add(holder.stampSlot8Label);
	                slot.add(holder.stampSlot8Icon);
            	}else if(i == 9){
	            	slot.add(holder.stampSlot9Layout);
	                slot.add(holder.stampSlot9Label);
	                slot.add(holder.stampSlot9Icon);
            	}else if(i == 10){
	            	slot.add(holder.stampSlot10Layout);
	                slot.add(holder.stampSlot10Label);
	                slot.add(holder.stampSlot10Icon);
            	}else if(i == 11){
	            	slot.add(holder.stampSlot11Layout);
	                slot.add(holder.stampSlot11Label);
	                slot.add(holder.stampSlot11Icon);
            	}else if(i == 12){
	            	slot.add(holder.stampSlot12Layout);
	                slot.add(holder.stampSlot12Label);
	                slot.add(holder.stampSlot12Icon);
            	}else if(i == 13){
	            	slot.add(holder.stampSlot13Layout);
	                slot.add(holder.stampSlot13Label);
	                slot.add(holder.stampSlot13Icon);
            	}else if(i == 14){
	            	slot.add(holder.stampSlot14Layout);
	                slot.add(holder.stampSlot14Label);
	                slot.add(holder.stampSlot14Icon);
            	}else if(i == 15){
	            	slot.add(holder.stampSlot15Layout);
	                slot.add(holder.stampSlot15Label);
	                slot.add(holder.stampSlot15Icon);
            	}else if(i == 16){
	            	slot.add(holder.stampSlot16Layout);
	                slot.add(holder.stampSlot16Label);
	                slot.add(holder.stampSlot16Icon);
            	}else if(i == 17){
	            	slot.add(holder.stampSlot17Layout);
	                slot.add(holder.stampSlot17Label);
	                slot.add(holder.stampSlot17Icon);
            	}

            }

            // Each list is added even when empty, so list positions always match slot indices.
            holder.stampSlots.add(slot);

        }
    	
    }

    /**
     * Replaces only the list that getCount and getRestaurant read. The superclass keeps the list
     * given to the constructor, and redrawing is left to the caller.
     */
    public void setRestaurants(final ArrayList<RestaurantEntry> restaurants) {
        this.restaurants = restaurants;
    }

    /**
     * Counts the restaurants field, so the row count follows setRestaurants rather than the
     * superclass's list.
     */
    @Override
    public int getCount() {
        return restaurants.size();
    }

    @Override
    public Object getItem(final int position) {
        return getRestaurant(position);
    }

    /**
     * ArrayList.get throws IndexOutOfBoundsException for a position outside 0 to size - 1.
     */
    public RestaurantEntry getRestaurant(final int position) {
        return restaurants.get(position);
    }

    /**
     * Takes effect on each header's next getView; no refresh is triggered here.
     */
    public void setActive(boolean active) {
		this.active = active;
	}
    
	public void setCompact(boolean compact) {
		this.compact = compact;
	}

	/**
	 * Per-row cache of the views found at inflation. Slots 9–17 and the last views are used only
	 * when more than 9 stamps are needed, which is also when stampsTrack is shown.
	 */
	static class ViewHolder {
        
        RelativeLayout rootLayout;
        
        TextView deliveredCountLabel;
        
        TextView deliveredTextLabel;
        
        View divider;
        
		RelativeLayout bodyLayout;
        
        ImageView logoImage;
        
        TextView nameLabel;
        
        LinearLayout stampsRow;
        
	        RelativeLayout stampSlot0Layout;
	        TextView stampSlot0Label;
	        ImageView stampSlot0Icon;
	        RelativeLayout stampSlot1Layout;
	        TextView stampSlot1Label;
	        ImageView stampSlot1Icon;
	        
	        RelativeLayout stampSlot2Layout;
	        TextView stampSlot2Label;
	        ImageView stampSlot2Icon;
	        
	        RelativeLayout stampSlot3Layout;
	        TextView stampSlot3Label;
	        ImageView stampSlot3Icon;
	        
	        RelativeLayout stampSlot4Layout;
	        TextView stampSlot4Label;
	        ImageView stampSlot4Icon;
	        
	        RelativeLayout stampSlot5Layout;
	        TextView stampSlot5Label;
	        ImageView stampSlot5Icon;

	        RelativeLayout stampSlot6Layout;
	        TextView stampSlot6Label;
	        ImageView stampSlot6Icon;

	        RelativeLayout stampSlot7Layout;
	        TextView stampSlot7Label;
	        ImageView stampSlot7Icon;
	        
	        RelativeLayout stampSlot8Layout;
	        TextView stampSlot8Label;
	        ImageView stampSlot8Icon;
	
	        ImageView stampsEndIcon;
	        
	        RelativeLayout stampsEndLayout;
	        TextView stampsEndLabel;
	        ImageView stampsEndSlotIcon;
	
	        LinearLayout stampsTrack;
	        
	            RelativeLayout stampSlot9Layout;
	            TextView stampSlot9Label;
	            ImageView stampSlot9Icon;		            

	            RelativeLayout stampSlot10Layout;
	            TextView stampSlot10Label;
	            ImageView stampSlot10Icon;

	            RelativeLayout stampSlot11Layout;
	            TextView stampSlot11Label;
	            ImageView stampSlot11Icon;

	            RelativeLayout stampSlot12Layout;
	            TextView stampSlot12Label;
	            ImageView stampSlot12Icon;

	            RelativeLayout stampSlot13Layout;
	            TextView stampSlot13Label;
	            ImageView stampSlot13Icon;

	            RelativeLayout stampSlot14Layout;
	            TextView stampSlot14Label;
	            ImageView stampSlot14Icon;	            

	            RelativeLayout stampSlot15Layout;
	            TextView stampSlot15Label;
	            ImageView stampSlot15Icon;
	            
	            RelativeLayout stampSlot16Layout;
	            TextView stampSlot16Label;
	            ImageView stampSlot16Icon;

	            RelativeLayout stampSlot17Layout;
	            TextView stampSlot17Label;
	            ImageView stampSlot17Icon;

	            ImageView stampsLastIcon;
	            
	            RelativeLayout stampsLastLayout;
	            TextView stampsLastLabel;
	            ImageView stampsLastSlotIcon;		            		            

        /**
         * Rebuilt on each body bind by buildStampSlots. Each entry lists one slot's views in the
         * order that updateStamps casts them.
         */
        ArrayList<ArrayList<Object>> stampSlots;
        
    }

}
