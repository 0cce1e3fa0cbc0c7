/*
 * Lets a user rate an order from one to five stars on food, speed and service, write a comment,
 * and send the review to the server. onCreate binds the views and reads the session, order and
 * push fields, from the saved state if there is one and otherwise from the launch intent. It then
 * loads the avatar and either shows the order at once or, for a push launch, starts app
 * initialization and waits for onTrackingFinished. The star handlers set the three ratings, and
 * updateScoreText turns them into the average score. onSendOrderClick checks the input,
 * sendComment builds a Review and runs SendCommentTask, and commentCallback handles the reply.
 * lastTaskName is the shared state that tells onTrackingFinished which step to resume after
 * initApplication.
 */
package com.privodex.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privodex.model.OrdersListData;
import com.privodex.model.Review;
import com.privodex.model.Session;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.ServiceTaskCallback;
import com.privodex.services.reviewordermanager.SendCommentResult;
import com.privodex.services.reviewordermanager.SendCommentTask;
import com.privodex.utils.RoundedImageView;
import com.privodex.utils.AppPreferences;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import unnamed.R;
import unnamed.AppboyTracker;
import unnamed.GtmEventTracker;

/**
 * Fields such as session, lastTaskName, dialogMessage, appVersionName and the roboto typefaces are
 * inherited from BaseActivity, as are initApplication, fetchPushReviews and logEvent.
 */
public class OrderReviewActivity extends BaseActivity {

	// Indicates if the activity was invoked from a push notification
	boolean 					pushReceived = false;
	// user hash param received from a push notification activity
	String 						userHash;
	// order hash param received from a push notification activity
	String 						orderHash;
	// custom channel received from a push notification activity
	String						reviewReminderChannel = "";
	
	/**
	 * Shown only by showOrderInfo, so on a push launch the content stays hidden until
	 * onPushReviewsLoaded provides the order.
	 */
	ViewGroup 					rootContainer;
	TextView 					restaurantNameText;
	TextView 					dateText;
	TextView 					qualityLabel;
	TextView 					speedLabel;
	TextView 					serviceLabel;
	TextView 					foodLabel;
	TextView 					qualityValueText;
	TextView 					speedValueText;
	TextView 					scoreText;
	TextView 					commentTitleText;
	EditText 					commentEditText;
	TextView 					charCountText;
	ImageView 					foodStar1,foodStar2,foodStar3,foodStar4,foodStar5;
	ImageView 					speedStar1,speedStar2,speedStar3,speedStar4,speedStar5;
	ImageView 					serviceStar1,serviceStar2,serviceStar3,serviceStar4,serviceStar5;
	RoundedImageView 			userAvatarImage;
	ProgressBar 				avatarProgress;
	Button 						sendButton;
	
	/**
	 * A rating of 0 means the user has not picked a star yet. The click handlers set values from 1
	 * to 5.
	 */
	int 						foodRating = 0;
	int 						speedRating = 0;
	int 						serviceRating = 0;
	/**
	 * The mean of the three ratings. It is recomputed only when all three are non-zero and is sent
	 * with the review.
	 */
	double 						generalScore = 0.0;
	
	/**
	 * Comes from the extras or the saved state, or is replaced by onPushReviewsLoaded. sendComment
	 * attaches the review message and Review to it before sending.
	 */
	private OrdersListData 		order;
	/**
	 * Kept so that onDestroy can close the task's dialog and cancel it.
	 */
	private SendCommentTask 	sendCommentTask;
	private Target avatarTarget;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_order_review);		
        
        //Finds views
        rootContainer = (ViewGroup) findViewById(R.id.order_review_container); 
        restaurantNameText = (TextView) findViewById(R.id.restaurant_name_text);
        restaurantNameText.setTypeface(robotoBold);
        dateText = (TextView) findViewById(R.id.order_date_text);
        dateText.setTypeface(robotoLight);
        qualityLabel = (TextView) findViewById(R.id.quality_label);
        qualityLabel.setTypeface(robotoRegular);
        speedLabel = (TextView) findViewById(R.id.speed_label);
        speedLabel.setTypeface(robotoRegular);
        serviceLabel = (TextView) findViewById(R.id.service_label);
        serviceLabel.setTypeface(robotoRegular);
        foodLabel = (TextView) findViewById(R.id.food_label);
        foodLabel.setTypeface(robotoRegular);        
        qualityValueText = (TextView) findViewById(R.id.quality_value_text);
        qualityValueText.setTypeface(robotoRegular);        
        speedValueText = (TextView) findViewById(R.id.speed_value_text);
        speedValueText.setTypeface(robotoRegular);        
        scoreText = (TextView) findViewById(R.id.score_text);
        scoreText.setTypeface(robotoRegular);
        commentTitleText = (TextView) findViewById(R.id.comment_title_text);
        commentTitleText.setTypeface(robotoRegular);
        commentEditText = (EditText) findViewById(R.id.comment_edit_text);
        commentEditText.setTypeface(robotoRegular);
        charCountText = (TextView) findViewById(R.id.char_count_text);
        charCountText.setTypeface(robotoRegular);
        
        userAvatarImage = (RoundedImageView) findViewById(R.id.user_avatar_image);
        avatarProgress = (ProgressBar) findViewById(R.id.avatar_progress); 
        // Tints the spinner's indeterminate drawable with the default text color.
        avatarProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.default_text), android.graphics.PorterDuff.Mode.SRC_IN);
        
        sendButton = (Button) findViewById(R.id.send_button);
        sendButton.setTypeface(robotoMedium);
        
        foodStar1 = (ImageView) findViewById(R.id.food_star_1);
        foodStar2 = (ImageView) findViewById(R.id.food_star_2);
        foodStar3 = (ImageView) findViewById(R.id.food_star_3);
        foodStar4 = (ImageView) findViewById(R.id.food_star_4);
        foodStar5 = (ImageView) findViewById(R.id.food_star_5);
        
        speedStar1 = (ImageView) findViewById(R.id.speed_star_1);
        speedStar2 = (ImageView) findViewById(R.id.speed_star_2);
        speedStar3 = (ImageView) findViewById(R.id.speed_star_3);
        speedStar4 = (ImageView) findViewById(R.id.speed_star_4);
        speedStar5 = (ImageView) findViewById(R.id.speed_star_5);
        
        serviceStar1 = (ImageView) findViewById(R.id.service_star_1);
        serviceStar2 = (ImageView) findViewById(R.id.service_star_2);
        serviceStar3 = (ImageView) findViewById(R.id.service_star_3);
        serviceStar4 = (ImageView) findViewById(R.id.service_star_4);
        serviceStar5 = (ImageView) findViewById(R.id.service_star_5);
        
        // Sets custom Activity title
        setupCustomActionBar(getString(R.string.order_review_title),false, rootContainer, false);
        
		// Retrieves extra fields from the intent
        // from saved instance
		final Intent intent = getIntent();
        // After a recreation, the values written by onSaveInstanceState take precedence over the
        // launch intent. The keys here must match the keys used there.
        if (savedInstanceState != null) {
        	
        	session = (Session)savedInstanceState.getSerializable("extra_session");
			order = (OrdersListData) savedInstanceState.getSerializable("extra_order");
			pushReceived = savedInstanceState.getBoolean("push_received");
			userHash =  savedInstanceState.getString("user_hash");
			orderHash =  savedInstanceState.getString("order_hash");
			reviewReminderChannel = savedInstanceState.getString("review_reminder_channel");
		}
		// from the intent a user just submitted
		else {
			
			session = (Session)intent.getSerializableExtra("extra_session");
			order = (OrdersListData) intent.getSerializableExtra("extra_order");
			// Defaults to false, so a launch without this extra goes straight to showOrderInfo.
			pushReceived = intent.getBooleanExtra("push_received", false);
			userHash = intent.getStringExtra("user_hash");
			orderHash = intent.getStringExtra("order_hash");
			// getStringExtra returns null when the extra is absent, which overrides the ""
			// initializer, and this value is passed to SendCommentTask as is.
			reviewReminderChannel = intent.getStringExtra("review_reminder_channel");
		}
                   
        // Must run after session is read, because a cache miss loads the avatar URL from session.
        loadUserAvatar();
        
        commentEditText.addTextChangedListener(new TextWatcher(){
      		
   			@Override
   			public void beforeTextChanged(CharSequence s, int start, int count, int after) {        				
   			}   			
   			@Override
   			public void onTextChanged(CharSequence s, int start, int before, int count) {
   				
   				// Only a length of exactly 250 switches to the limit style, which is bold text,
   				// the limit color and the limit background. Any other length goes to the else
   				// branch. For example, typing from 249 to 250 applies the limit style, and
   				// deleting back to 249 restores the default style.
   				if( s.length() == 250 ){
   					
   					charCountText.setTypeface(robotoBold);
   					charCountText.setTextColor(getResources().getColor(R.color.limit_reached_text));
   					commentEditText.setBackgroundResource(R.drawable.comment_background_limit);
   				}
   				else if(!charCountText.getTypeface().equals(robotoRegular) ){
   					charCountText.setTypeface(robotoRegular);
   					charCountText.setTextColor(getResources().getColor(R.color.default_text));
   					commentEditText.setBackgroundResource(R.drawable.comment_background);
   				}
   				// For a 42-character comment this shows "42 " followed by the characters_suffix
   				// string.
   				charCountText.setText(s.length() + " " + getString(R.string.characters_suffix));
   			}
   			@Override
   			public void afterTextChanged(Editable s) {
   			}
      	});
        
        if (pushReceived) {
			
        	// The null and empty checks guard the equals call. Only a push whose user hash matches
        	// the stored one starts initialization; any other push goes to startTracking.
        	if (AppPreferences.getUserHash(this) != null && !AppPreferences.getUserHash(this).equals("") &&  AppPreferences.getUserHash(this).equals(userHash)) {
				
        		// Read by onTrackingFinished after initApplication completes, so that it fetches
        		// the push reviews for orderHash.
        		lastTaskName = "mTaskPushReviews";
				super.initApplication();
			}
			else {
				
				startTracking();
			}
		}
		else {
			
			// A normal launch already has the order from the extras, so the order can be shown at
			// once.
			showOrderInfo();
		}       
	}
	
	private void showOrderInfo() {
				
		// Requires order to be non-null; a push launch calls this only after onPushReviewsLoaded
		// has set it.
		restaurantNameText.setText(order.getRestaurant().getName());
		// Parses the order's registered date in this pattern, with the T and Z as literal
		// characters.
		SimpleDateFormat writeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		// An "es" language setting selects the Spanish locale for weekday and month names; any
		// other value selects Portuguese (Brazil).
		SimpleDateFormat readFormat = AppPreferences.getLanguage(OrderReviewActivity.this).equals("es")?new SimpleDateFormat("EEEE d MMM \u06f0 HH:mm", new Locale("es", "ES")):new SimpleDateFormat("EEEE d MMM \u06f0 HH:mm", new Locale("pt", "BR"));
		String formattedOrderDate = "";
		try {
			
			// If parsing fails, formattedOrderDate stays "" and the date label is left blank.
			formattedOrderDate = readFormat.format(writeFormat.parse(order.getRegisteredDate()));
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		dateText.setText(formattedOrderDate);
		// The container becomes visible only here, after the name and date are filled in.
		rootContainer.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume() {
		
		super.onResume();
	}
	
	@Override	
	protected void onPause() {
		
		super.onPause();
	}
	
	@Override
	public void onStop() {

		super.onStop();
	}
	
	@Override
	protected void onStart() {	    

		super.onStart();
	}

	@Override
    protected void onNewIntent(Intent intent) {

		// Only replaces what getIntent returns. The fields read in onCreate are not read again.
		setIntent(intent);
    }
	
	@Override
	protected void onDestroy() {		
		
		super.onDestroy();
		
		// If a send is in progress, its dialog is dismissed and cancellation is requested.
		if (sendCommentTask != null) {
			
			sendCommentTask.cancelDialog();
			sendCommentTask.cancel(true);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		// Removes the alert dialog before the activity is recreated
		removeDialog(60);

		//Passes values to the bundle
		outState.putSerializable("extra_session", session);
 		// These keys mirror the keys read in onCreate's savedInstanceState branch.
 		outState.putSerializable("extra_order", order);
		outState.putSerializable("user_hash", userHash);
 		outState.putSerializable("order_hash", orderHash);
 		outState.putSerializable("push_received", pushReceived);
 		outState.putSerializable("review_reminder_channel", reviewReminderChannel);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {    	 

    	switch (item.getItemId()) {
            
            case android.R.id.home:            	
            	// A push launch has Up start UserOrdersActivity with the push_order_deeplinking
            	// flag and finish this screen. Otherwise Up behaves like Back.
            	if (pushReceived) {
					
            		Intent intent = new Intent(this, UserOrdersActivity.class);
	  				intent.putExtra("extra_session", session);	
	  				intent.putExtra("push_order_deeplinking", true);
	  				startActivity(intent);
	  				finish();
				}
				else {
					
					onBackPressed();
				}
            	
            break;    
            	
            default:
                return super.onOptionsItemSelected(item);
        }
    	
        return true;
    }
	
	@Override
	public void onBackPressed() {
		
		if (pushReceived) {
			
			// Sends the whole task to the background instead of finishing, so this screen stays
			// alive on a push launch.
			moveTaskToBack(true);
		}
		else {
			
			// Nos aseguramos de devolver intacto el objeto session 
			// al activity que llamo a esta pantalla
			final Intent intent = new Intent();
			intent.putExtra("extra_session", session);
			// The result is RESULT_CANCELED with the session attached, so the caller gets the
			// session back but not a completed review.
			setResult(RESULT_CANCELED, intent);
			finish();
		}
	}
	
	/**************************************************************************************************************************************************************/
	/****************************************************************************** GET AVATAR FROM CACHE *********************************************************/
	/**************************************************************************************************************************************************************/
	
	private void loadUserAvatar() {
		
		Bitmap userAvatar = null;
		
		try {
			
			// Reads from the app's private file storage. A missing or unreadable file throws, the
			// exception is only printed, and userAvatar stays null, which starts the download
			// branch.
			FileInputStream fis = getApplicationContext().openFileInput("UserAvatar.png");
			userAvatar = BitmapFactory.decodeStream(fis);
			fis.close();
		} catch (Exception e) {
			
			e.printStackTrace();			
		}
		
		// A cached bitmap is shown at once and the spinner is hidden, with no network request.
		if (userAvatar != null) {
			
			userAvatarImage.setImageBitmap(userAvatar);
			userAvatarImage.setVisibility(View.VISIBLE);
			avatarProgress.setVisibility(View.GONE);
		}
		else {
			
			// After a download, the bitmap is written back to the same file, so that later screens
			// load it from that file. Picasso keeps only a weak reference to a Target, so this one
			// is also held in a field until the bitmap arrives.
			Target target = new Target() {

			    @Override
			    public void onBitmapLoaded(Bitmap bm, Picasso.LoadedFrom arg1) {
			    	
			    	try {
			    		
						// Creates a byte stream representation of the bitmap
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						// PNG is lossless, so the quality value 100 has no effect on the output.
						bm.compress(Bitmap.CompressFormat.PNG, 100, bos); 
						byte[] userAvatarBytes = bos.toByteArray();
				        			    	
				        // Stores the avatar byte stream in cache
				    	FileOutputStream fos = getApplicationContext().openFileOutput("UserAvatar.png", 0);
				    	try {
				    		fos.write(userAvatarBytes);
				    	} finally {
				    		fos.close();
				    	}
			    	
				    	// Updates UI
			    		userAvatarImage.setImageBitmap(bm);		    	
				    	userAvatarImage.setVisibility(View.VISIBLE);
				    	avatarProgress.setVisibility(View.GONE);
				    	userAvatarImage.setImageBitmap(bm);
					} catch (Exception e) {						
						
						e.printStackTrace();
						
						// If compressing or writing fails, the avatar view is still shown and the
						// spinner hidden, but the downloaded bitmap is never set on the view.
						userAvatarImage.setVisibility(View.VISIBLE);
				    	avatarProgress.setVisibility(View.GONE);
					}			    	
			    }

			    @Override
			    public void onPrepareLoad(Drawable placeHolderDrawable) {			    	
			    }

				@Override
				public void onBitmapFailed(Drawable errorDrawable) {		
					
				}
			};

			avatarTarget = target;
			// Loads the URL from session into the target held by avatarTarget.
			Picasso.with(getApplicationContext())
			.load(session.getUserAvatar())
			.into(avatarTarget);
		}      
	}
	
	/**************************************************************************************************************************************************************/
	/******************************************************************************* CALLBACKS ********************************************************************/
	/**************************************************************************************************************************************************************/
	
	public void onFoodClick(View v) {

		// Each handler receives the tapped star view. Star n and the stars below it are set to
		// selected, the rest to unselected, and the rating becomes n. For example, tapping star 3
		// gives 3 selected stars, 2 unselected stars and a rating of 3. A view outside the group
		// changes nothing.
		if (v == foodStar1) {
			
			foodStar1.setImageResource(R.drawable.star_selected);
			foodStar2.setImageResource(R.drawable.star_unselected);
			foodStar3.setImageResource(R.drawable.star_unselected);
			foodStar4.setImageResource(R.drawable.star_unselected);
			foodStar5.setImageResource(R.drawable.star_unselected);
			
			foodRating = 1;
		} 
		else if (v == foodStar2) {

			foodStar1.setImageResource(R.drawable.star_selected);
			foodStar2.setImageResource(R.drawable.star_selected);
			foodStar3.setImageResource(R.drawable.star_unselected);
			foodStar4.setImageResource(R.drawable.star_unselected);
			foodStar5.setImageResource(R.drawable.star_unselected);
			
			foodRating = 2;
		} 
		else if (v == foodStar3) {

			foodStar1.setImageResource(R.drawable.star_selected);
			foodStar2.setImageResource(R.drawable.star_selected);
			foodStar3.setImageResource(R.drawable.star_selected);
			foodStar4.setImageResource(R.drawable.star_unselected);
			foodStar5.setImageResource(R.drawable.star_unselected);
			
			foodRating = 3;
		} 
		else if (v == foodStar4) {

			foodStar1.setImageResource(R.drawable.star_selected);
			foodStar2.setImageResource(R.drawable.star_selected);
			foodStar3.setImageResource(R.drawable.star_selected);
			foodStar4.setImageResource(R.drawable.star_selected);
			foodStar5.setImageResource(R.drawable.star_unselected);
			
			foodRating = 4;
		} 
		else if (v == foodStar5) {

			foodStar1.setImageResource(R.drawable.star_selected);
			foodStar2.setImageResource(R.drawable.star_selected);
			foodStar3.setImageResource(R.drawable.star_selected);
			foodStar4.setImageResource(R.drawable.star_selected);
			foodStar5.setImageResource(R.drawable.star_selected);
			
			foodRating = 5;
		}
		
		// Called after every tap, but the score changes only once all three groups are rated.
		updateScoreText();
	}
	
	public void onSpeedClick(View v) {

		if (v == speedStar1) {
			
			speedStar1.setImageResource(R.drawable.star_selected);
			speedStar2.setImageResource(R.drawable.star_unselected);
			speedStar3.setImageResource(R.drawable.star_unselected);
			speedStar4.setImageResource(R.drawable.star_unselected);
			speedStar5.setImageResource(R.drawable.star_unselected);
			
			speedRating = 1;
		} 
		else if (v == speedStar2) {

			speedStar1.setImageResource(R.drawable.star_selected);
			speedStar2.setImageResource(R.drawable.star_selected);
			speedStar3.setImageResource(R.drawable.star_unselected);
			speedStar4.setImageResource(R.drawable.star_unselected);
			speedStar5.setImageResource(R.drawable.star_unselected);
			
			speedRating = 2;
		} 
		else if (v == speedStar3) {

			speedStar1.setImageResource(R.drawable.star_selected);
			speedStar2.setImageResource(R.drawable.star_selected);
			speedStar3.setImageResource(R.drawable.star_selected);
			speedStar4.setImageResource(R.drawable.star_unselected);
			speedStar5.setImageResource(R.drawable.star_unselected);
			
			speedRating = 3;
		} 
		else if (v == speedStar4) {

			speedStar1.setImageResource(R.drawable.star_selected);
			speedStar2.setImageResource(R.drawable.star_selected);
			speedStar3.setImageResource(R.drawable.star_selected);
			speedStar4.setImageResource(R.drawable.star_selected);
			speedStar5.setImageResource(R.drawable.star_unselected);
			
			speedRating = 4;
		} 
		else if (v == speedStar5) {

			speedStar1.setImageResource(R.drawable.star_selected);
			speedStar2.setImageResource(R.drawable.star_selected);
			speedStar3.setImageResource(R.drawable.star_selected);
			speedStar4.setImageResource(R.drawable.star_selected);
			speedStar5.setImageResource(R.drawable.star_selected);
			
			speedRating = 5;
		}
		
		updateScoreText();
	}
	
	public void onServiceClick(View v) {

		if (v == serviceStar1) {
			
			serviceStar1.setImageResource(R.drawable.star_selected);
			serviceStar2.setImageResource(R.drawable.star_unselected);
			serviceStar3.setImageResource(R.drawable.star_unselected);
			serviceStar4.setImageResource(R.drawable.star_unselected);
			serviceStar5.setImageResource(R.drawable.star_unselected);
			
			serviceRating = 1;
		} 
		else if (v == serviceStar2) {

			serviceStar1.setImageResource(R.drawable.star_selected);
			serviceStar2.setImageResource(R.drawable.star_selected);
			serviceStar3.setImageResource(R.drawable.star_unselected);
			serviceStar4.setImageResource(R.drawable.star_unselected);
			serviceStar5.setImageResource(R.drawable.star_unselected);
			
			serviceRating = 2;
		} 
		else if (v == serviceStar3) {

			serviceStar1.setImageResource(R.drawable.star_selected);
			serviceStar2.setImageResource(R.drawable.star_selected);
			serviceStar3.setImageResource(R.drawable.star_selected);
			serviceStar4.setImageResource(R.drawable.star_unselected);
			serviceStar5.setImageResource(R.drawable.star_unselected);
			
			serviceRating = 3;
		} 
		else if (v == serviceStar4) {

			serviceStar1.setImageResource(R.drawable.star_selected);
			serviceStar2.setImageResource(R.drawable.star_selected);
			serviceStar3.setImageResource(R.drawable.star_selected);
			serviceStar4.setImageResource(R.drawable.star_selected);
			serviceStar5.setImageResource(R.drawable.star_unselected);
			
			serviceRating = 4;
		} 
		else if (v == serviceStar5) {

			serviceStar1.setImageResource(R.drawable.star_selected);
			serviceStar2.setImageResource(R.drawable.star_selected);
			serviceStar3.setImageResource(R.drawable.star_selected);
			serviceStar4.setImageResource(R.drawable.star_selected);
			serviceStar5.setImageResource(R.drawable.star_selected);
			
			serviceRating = 5;
		}
		
		updateScoreText();
	}
	
	private void updateScoreText() {
		
		// Until all three ratings are set, scoreText keeps its initial look and generalScore keeps
		// its previous value.
		if (foodRating != 0 && speedRating != 0 && serviceRating != 0) {
			
			scoreText.setBackgroundResource(R.drawable.score_background);
			scoreText.setTextColor(getResources().getColor(R.color.score_text));
			
			// The cast to double keeps the fraction. Ratings of 4, 5 and 3 give 12/3 = 4.0, and 5,
			// 4 and 4 give 13/3 ≈ 4.33.
			generalScore = (double)(foodRating + speedRating + serviceRating) / 3;
		    // Locale.US fixes the decimal point to a dot, so 4.333 is shown as "4.3".
		    scoreText.setText(String.format(Locale.US,"%.1f",generalScore));
		}
	}
	
	public void onSendOrderClick(View v) {
		
		// All three ratings are required before the comment is checked.
		if (foodRating != 0 && speedRating != 0 && serviceRating != 0) {
			
			// Whether the comment is optional depends on the country stored in AppPreferences.
			final boolean isCurrentCountryCommentOptional = session.isCountryOptionalReview(AppPreferences.getCountry(getApplicationContext()));
			
			// Where the comment is required, it must be non-blank after trimming, so a comment of
			// "   " does not pass.
			if( !isCurrentCountryCommentOptional && commentEditText.getText() != null && !commentEditText.getText().toString().trim().equals("") ){
				
				sendComment();
			}
			else if( isCurrentCountryCommentOptional ){				
				
				sendComment();
			}
			else {
				
				// Sets dialogMessage before showing dialog 60. The missing-ratings branch below
				// does the same with its own string.
				dialogMessage = getString(R.string.comment_required);				
				showDialog(60);						
			}					
		}
		else {
			
			dialogMessage = getString(R.string.ratings_required);			
			showDialog(60);					
		}
	}
	
	private void sendComment() {
		
		// Set before the expiry check, so if initApplication runs, onTrackingFinished calls
		// sendComment again.
		lastTaskName = "mSendCommentTask";
		
		// An expired session is reinitialized first. The review is built and sent only on the call
		// that onTrackingFinished makes afterwards.
		if (AppPreferences.isLastServiceCallExpired(getApplicationContext())) {
			
			initApplication();
		}
		else {
			
		    // The comment is stored both on the order and in the Review, and the order is later
		    // passed to SeeOrderReviewActivity.
		    order.setReviewMessage(commentEditText.getText().toString());
		    
		    // Creates the review for the order
		    final Review orderReview = new Review();
	        orderReview.setGeneralScore(generalScore);
	        orderReview.setDescription(commentEditText.getText().toString());
	        final Date currentDate = Calendar.getInstance().getTime();
	        // The current device time is formatted in the same pattern that showOrderInfo parses.
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		    orderReview.setRegisteredDate(sdf.format(currentDate));
		    
			order.setReview(orderReview);
			
			sendCommentTask = new SendCommentTask(this, JSONClient.DialogType.NORMAL);
			sendCommentTask.setCallback(commentCallback);
			// The arguments are passed in this order: order id, food, speed and service ratings,
			// general score, comment text and the reminder channel.
			sendCommentTask.execute(order.getOrderId(), 
									foodRating, 
									speedRating, 
									serviceRating, 
									orderReview.getGeneralScore(), 
									order.getReviewMessage(), 
									reviewReminderChannel);
		}
	}
	
	private ServiceTaskCallback<SendCommentResult> commentCallback = new ServiceTaskCallback<SendCommentResult>() {

        @Override
        public void onSuccess(SendCommentResult result) { 
        	
        	handleCommentResult(result);        	  
        }

        public void handleCommentResult( SendCommentResult result ) {
        	
			if( result != null && result.responseCode == 0 ) {
				
				logEvent("CommentOrder", "");
			}
			else if (result != null && result.msg != null  && result.msg.equals("RVW_CANT_REVIEW")) {
								
				dialogMessage = getString(R.string.review_not_allowed);					
				showDialog(60);
				
			}
			else {
				
				// The first tracker call runs only when AppPreferences enables it. The second
				// tracker call always runs before applyLoginResult leaves the screen.
				if (AppPreferences.isUsesAppboy(getApplicationContext())) {
					
					AppboyTracker.getInstance().logReviewSent(OrderReviewActivity.this, generalScore, order.getRestaurant());
				}
				
				GtmEventTracker.getInstance().trackReviewSubmitted(getApplicationContext(), session, order, foodRating, speedRating, serviceRating, appVersionName);
				applyLoginResult();
			}
		}
		
		@Override
		public void onFail() {
			
			try {
				
				// Any exception from showing dialog 59 is only printed.
				showDialog(59);
			} catch (Exception e) {
				
				e.printStackTrace();
			}			
		}

		@Override
		public void onRefreshToken() {
			
			// lastTaskName is still "mSendCommentTask", so onTrackingFinished sends the comment
			// again after initialization.
			initApplication();
		}
    };
    
	/**************************************************************************************************************************************************************/
	/********************************************************************** NAVIGATION METHODS *********************************************************************/    
	/**************************************************************************************************************************************************************/
    
    public void applyLoginResult() {
    	
    	// Passes the order with its review to the SeeOrderReviewActivity to show it there  
    	Intent intent = new Intent(this, SeeOrderReviewActivity.class);
  		// Passes the order with its attached review, plus the came_from_order_review and
  		// push_received flags, and then finishes, so Back does not return to this form.
  		intent.putExtra("extra_session", session);
  		intent.putExtra("extra_order", order);
  		intent.putExtra("came_from_order_review", true);
  		intent.putExtra("push_received", pushReceived);
  		startActivity(intent);
  		finish();
	}

	@Override
	public void onPushReviewsLoaded(OrdersListData order, boolean isReviewSent) {
		
		// Replaces the order from the intent with the one loaded for the push.
		this.order = order;
		
		// If user didn't send review order yet
		if (!isReviewSent) {
			
			// A review that has not been sent shows the form. An order that has already been
			// reviewed goes straight to SeeOrderReviewActivity.
			showOrderInfo();
		}
		else {
			
			applyLoginResult();
		}
	}
	
	public void startTracking() {
		
  		// Used when a push's user hash does not match the stored one. It opens HomeActivity with
  		// the push_cancel_need_appinit flag and finishes this screen.
  		final Intent intent = new Intent(OrderReviewActivity.this, HomeActivity.class);	  				
  		intent.putExtra("extra_session", session);
  		intent.putExtra("push_cancel_need_appinit", true);
 		startActivity(intent);
 		finish();
	}
		
	@Override
	public void onTrackingFinished() {
		
		// Resumes the step named in lastTaskName. Any other value does nothing.
		if (lastTaskName.equals("mSendCommentTask")) {
			
			sendComment();
		}
		else if (lastTaskName.equals("mTaskPushReviews")) {
			
			super.fetchPushReviews(orderHash);
		}
	}
	
}
