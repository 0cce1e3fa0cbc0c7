/*
 * Shows a single order's review: the restaurant name and review date, or the user's nickname when
 * opened right after submitting a review, along with the avatar, the general score with its icon,
 * and the description. Session, order, cameFromReview and pushReceived come from the saved bundle
 * or the intent. They decide the title, the header text and where back navigation leads. A
 * favorite toggle flips the favorite flag, animates the favorite icon and sends
 * UpdateFavoriteTask, whose callback may record the change in AppPreferences; onBackPressed passes
 * the change on to the orders screen. The avatar is read from a private file, or downloaded with
 * Picasso and cached to that file.
 */
package com.privodex.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privodex.model.OrdersListData;
import com.privodex.model.Session;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.ServiceTaskCallback;
import com.privodex.services.usermanager.UpdateFavoriteResult;
import com.privodex.services.usermanager.UpdateFavoriteTask;
import com.privodex.utils.RoundedImageView;
import com.privodex.utils.Pair;
import com.privodex.utils.AppPreferences;
import com.privodex.utils.RatingIconProvider;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import unnamed.R;
import unnamed.AppboyTracker;

public class SeeOrderReviewActivity extends BaseActivity {

    //VIEWS
    ViewGroup rootContainer;
    LinearLayout favoriteContainer;
    LinearLayout descriptionContainer;

    TextView nicknameText;
    TextView dateText;
    TextView ratingText;
    TextView descriptionText;
    TextView reviewDateText;
    TextView footerText;
    ImageView favoriteIcon;

    RoundedImageView avatarImage;
    ProgressBar avatarProgress;
    ImageView ratingIcon;

    Button addToFavoriteButton;
    Animation favoriteInAnimation;
    Animation favoriteOutAnimation;

    //VARS
    boolean cameFromReview,  pushReceived = false;
    /**
     * Filled from the order's review in onCreate; it drives the score text, the rating icon and
     * whether the favorite option is shown.
     */
    double generalScore = 0.0;
    /**
     * Starts false whatever order.isFavorite() is, so the first toggle sends true; toggleFavorite
     * flips it and onBackPressed reports it.
     */
    boolean favorite = false;

    private OrdersListData order;
    private UpdateFavoriteTask favoriteTask;
    /**
     * Picasso keeps only a weak reference to its target, so this field keeps the download target
     * alive until the bitmap arrives.
     */
    private Target avatarTarget;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_see_order_review);

        rootContainer = (ViewGroup) findViewById(R.id.see_order_review_container);

        nicknameText = (TextView) findViewById(R.id.see_order_review_nickname);
        nicknameText.setTypeface(robotoBold);

        dateText = (TextView) findViewById(R.id.see_order_review_date);
        dateText.setTypeface(robotoLight);

        avatarImage = (RoundedImageView) findViewById(R.id.see_order_review_avatar);
        avatarProgress = (ProgressBar) findViewById(R.id.see_order_review_avatar_progress);

        ratingText = (TextView) findViewById(R.id.see_order_review_rating);
        ratingText.setTypeface(robotoRegular);

        ratingIcon = (ImageView) findViewById(R.id.see_order_review_rating_icon);

        descriptionText = (TextView) findViewById(R.id.see_order_review_description);
        descriptionText.setTypeface(robotoRegular);

        reviewDateText = (TextView) findViewById(R.id.see_order_review_review_date);
        reviewDateText.setTypeface(robotoLight);

        footerText = (TextView) findViewById(R.id.see_order_review_footer);
        footerText.setTypeface(robotoRegular);

        favoriteContainer = (LinearLayout) findViewById(R.id.see_order_review_favorite_container);
        descriptionContainer = (LinearLayout) findViewById(R.id.see_order_review_description_container);

        favoriteIcon = (ImageView) findViewById(R.id.see_order_review_favorite_icon);

        addToFavoriteButton = (Button) findViewById(R.id.see_order_review_add_favorite_button);
        addToFavoriteButton.setTypeface(robotoMedium);

        Intent sender = getIntent();
        if (savedInstanceState != null) {
            session = (Session) savedInstanceState.getSerializable("extra_session");
            order = (OrdersListData) savedInstanceState.getSerializable("extra_order");
            cameFromReview = savedInstanceState.getBoolean("came_from_order_review");
            pushReceived = savedInstanceState.getBoolean("push_received");
        } else {
            session = (Session) sender.getSerializableExtra("extra_session");
            order = (OrdersListData) sender.getSerializableExtra("extra_order");
            cameFromReview = sender.getBooleanExtra("came_from_order_review", false);
            pushReceived = sender.getBooleanExtra("push_received", false);
        }

        // Opened from the orders list: the header shows the restaurant name and the review's
        // registration date, and the separate review date view is hidden.
        if (!cameFromReview) {
            setupCustomActionBar(getString(R.string.see_order_review_title), false, rootContainer, false);

            nicknameText.setText(order.getRestaurant().getName());
            // The input pattern matches a literal Z, so the time is parsed in the device time
            // zone; the output uses a Spanish locale when the language is "es" and Brazilian
            // Portuguese otherwise. A parse failure is printed and leaves the date text empty.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            SimpleDateFormat sdf = AppPreferences.getLanguage(this).equals("es") ? new SimpleDateFormat("EEEE d MMM \u06f0 HH:mm", new Locale("es", "ES")) : new SimpleDateFormat("EEEE d MMM \u06f0 HH:mm", new Locale("pt", "BR"));
            String reportDate = "";
            try {
                Date reportedDate = inputFormat.parse(order.getReview().getRegisteredDate());
                reportDate = sdf.format(reportedDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
            dateText.setText(reportDate);
            reviewDateText.setVisibility(View.GONE);
        }
        else {
            setupCustomActionBar(getString(R.string.see_order_review_title_from_review), false, rootContainer, false);
            String nickname = "";
            // Prefers the nickname and falls back to the user name when the nickname is null or
            // empty; both go through the same format string.
            if (session.getUserNickname() != null && !session.getUserNickname().equals("")) {
                nickname = getString(R.string.see_order_review_nickname_format, session.getUserNickname());
            } else {
                nickname = getString(R.string.see_order_review_nickname_format, session.getUserName());
            }
            nicknameText.setText(nickname);
        }

        generalScore = order.getReview().getGeneralScore();

        loadAvatar();
        // Locale.US keeps a dot as the decimal separator and one decimal place, so a score of 3.96
        // shows as "4.0".
        ratingText.setText(String.format(Locale.US, "%.1f", generalScore));
        ratingIcon.setImageResource(RatingIconProvider.getInstance().getIconForRating(generalScore));

        // With no description the text view is removed and the container centres what remains.
        if (order.getReview().getDescription() == null || order.getReview().getDescription().equals("")) {
            descriptionText.setVisibility(View.GONE);
            descriptionContainer.setGravity(Gravity.CENTER);
        } else {
            descriptionText.setText(order.getReview().getDescription());
        }

        // The favorite option stays visible only when the feature flag is on, the order is not
        // already a favorite and the score is at least 4; a score of 3.9 hides it.
        if (getResources().getBoolean(R.bool.favorites_enabled)) {
            if (order.isFavorite()) {
                favoriteContainer.setVisibility(View.GONE);
            } else {// If rating lower than 4
                if (generalScore < 4) {
                    favoriteContainer.setVisibility(View.GONE);
                }
            }
        } else {
            favoriteContainer.setVisibility(View.GONE);
        }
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
        setIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (favoriteTask != null) {
            favoriteTask.cancelDialog();
            favoriteTask.cancel(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Dialog 60 is removed before the state is saved, so it is not restored on recreation.
        removeDialog(60);
        outState.putSerializable("extra_session", session);
        outState.putSerializable("extra_order", order);
        outState.putBoolean("came_from_order_review", cameFromReview);
        outState.putSerializable("push_received", pushReceived);
        super.onSaveInstanceState(outState);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // An activity opened from a push notification opens the orders screen with the
                // deep-link flag instead of returning to a caller.
                if (pushReceived) {
                    Intent mainActivity = new Intent(SeeOrderReviewActivity.this, UserOrdersActivity.class);
                    mainActivity.putExtra("push_order_deeplinking", true);
                    mainActivity.putExtra("extra_session", session);
                    startActivity(mainActivity);
                    finish();
                }
                else {
                    onBackPressed();
                }
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    @Override
    public void onBackPressed() {
        // Three exits. From a push, the task moves to the background. From a new review, the
        // orders screen opens again with the order. Otherwise a result goes back to the caller.
        if (pushReceived) {
            moveTaskToBack(true);
        }
        else {
            if (cameFromReview) {
                Intent mainActivity = new Intent(SeeOrderReviewActivity.this, UserOrdersActivity.class);
                mainActivity.putExtra("extra_session", session);
                mainActivity.putExtra("extra_order", order);
                // CLEAR_TOP with SINGLE_TOP returns to an existing orders screen in the task
                // rather than stacking a new one.
                mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (favorite) {
                    // The change flag is added only when favorite ends true; an order toggled back
                    // to false sends no flag.
                    mainActivity.putExtra("changed_favorite_in_review", favorite);
                }
                startActivity(mainActivity);
                finish();
            }
            else {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("extra_session", session);
                if (favorite) {
                    returnIntent.putExtra("changed_favorite_in_review", favorite);
                    // The order is returned only with the change flag; it carries the value set by
                    // toggleFavorite.
                    returnIntent.putExtra("extra_order", order);
                }
                // The result is RESULT_CANCELED on every exit; the caller reads the extras to
                // learn about a favorite change.
                setResult(RESULT_CANCELED, returnIntent);
                finish();
            }
        }
    }

    @Override
    public void onTrackingFinished() {
        // Only a request interrupted during toggleFavorite is replayed. The state is flipped back
        // first, so the replayed toggleFavorite ends in the state the user chose.
        if (lastTaskName.equals("mTaskGetMyUpdateFavorite")) {
            // Relies on lastTaskName having been set by toggleFavorite before the request started.
            favorite = !favorite;
            toggleFavorite();
        }
    }

    @SuppressWarnings("ucd")
    public void onAddToFavoriteClick(View source) {
        toggleFavorite();
    }

    @SuppressWarnings("ucd")
    public void onBackToMyOrders(View source) {
        if (pushReceived) {
            Intent mainActivity = new Intent(SeeOrderReviewActivity.this, UserOrdersActivity.class);
            mainActivity.putExtra("extra_session", session);
            mainActivity.putExtra("push_order_deeplinking", true);
            startActivity(mainActivity);
            finish();
        }
        else {
            onBackPressed();
        }
    }

    private ServiceTaskCallback<UpdateFavoriteResult> favoriteCallback =
            new ServiceTaskCallback() {

                @Override
                public void onSuccess(Object result) {
                    handleFavoriteResult((UpdateFavoriteResult)result);
                }

                // A response code of 0 only logs the event. Any other result, including null,
                // reports the change to the tracker when it is enabled, marks favorites as changed
                // and saves a single update pairing the restaurant id with the current favorite
                // value.
                public void handleFavoriteResult(UpdateFavoriteResult updateResult) {
                    if (updateResult != null && updateResult.responseCode == 0) {
                        logEvent("UpdateFavorites", "");
                    } else {
                        if (AppPreferences.isTrackerEnabled(getApplicationContext())) {
                            AppboyTracker.logRestaurantFavorite(SeeOrderReviewActivity.this, favorite, order.getRestaurant());
                        }
                        AppPreferences.setFavoriteChanged(getApplicationContext(), favorite);

                        ArrayList<Pair<Long, Boolean>> newFavorites = new ArrayList<>();
                        newFavorites.add(new Pair<>(order.getRestaurant().getId(), favorite));
                        AppPreferences.saveFavoriteUpdates(getApplicationContext(), newFavorites);
                    }
                }

                @Override
                public void onFail() {
                    try {
                        // The error dialog is shown but favorite, the icon and the order's flag
                        // keep the toggled value.
                        showDialog(59);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onRefreshToken() {
                    initApplication();
                }
            };

    /**
     * Tries the cached file first; a missing or unreadable file ends in an IOException that is
     * printed, leaving the bitmap null so the download path runs. The progress bar stays visible
     * until an image is shown, including when the download fails.
     */
    private void loadAvatar() {
        Bitmap myBitmap = null;
        try {
            FileInputStream fis = getApplicationContext().openFileInput("UserAvatar.png");
            myBitmap = BitmapFactory.decodeStream(fis);
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (myBitmap != null) {
            avatarImage.setImageBitmap(myBitmap);
            avatarImage.setVisibility(View.VISIBLE);
            avatarProgress.setVisibility(View.GONE);
        } else {
            // Picasso keeps only a weak reference to a Target, so this one is also held in a field
            // until the bitmap arrives.
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                    // The downloaded bitmap is encoded as PNG and written to the same file name
                    // that the cache read uses, so later screens load it from disk.
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();

                    try {
                        FileOutputStream fos = getApplicationContext().openFileOutput("UserAvatar.png", MODE_PRIVATE);
                        try {
                            fos.write(byteArray);
                        } finally {
                            fos.close();
                        }
                        // The image is shown only after the file write succeeds; if writing
                        // throws, the bitmap is not displayed and the progress bar remains.
                        avatarImage.setImageBitmap(bitmap);
                        avatarImage.setVisibility(View.VISIBLE);
                        avatarProgress.setVisibility(View.GONE);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };
            avatarTarget = target;
            Picasso.with(getApplicationContext()).load(session.getUserAvatar()).into(avatarTarget);
        }
    }

    private void toggleFavorite() {
        // Recorded before anything else so onTrackingFinished can replay this toggle after the
        // session is renewed.
        lastTaskName = "mTaskGetMyUpdateFavorite";
        // The flag and icon change before the request, so the screen reflects the choice even if
        // the request fails.
        favorite = !favorite;
        if (favorite) {
            animateFavoriteIn();
        } else {
            animateFavoriteOut();
        }

        // With an expired session no request is sent and the order's flag is left unchanged;
        // initApplication runs instead, and the replay in onTrackingFinished completes the toggle.
        if (AppPreferences.isSessionExpired(getApplicationContext())) {
            initApplication();
        } else {
            // Updates the order so the object passed back by onBackPressed carries the new
            // favorite value.
            order.setFavorite(favorite);
            favoriteTask = new UpdateFavoriteTask(SeeOrderReviewActivity.this, favorite, JSONClient.DialogType.NONE);
            favoriteTask.setCallback(favoriteCallback);
            favoriteTask.execute(order.getRestaurant().getId());
        }
    }

    /**
     * The icon is switched to the "on" image when the animation starts, not when it ends;
     * animateFavoriteOut mirrors this with the "off" image.
     */
    public void animateFavoriteIn() {
        favoriteInAnimation = AnimationUtils.loadAnimation(this, R.anim.favorite_in);
        favoriteInAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                int srcDrawable = R.drawable.ic_favorite_on;
                favoriteIcon.setImageResource(srcDrawable);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });
        favoriteIcon.startAnimation(favoriteInAnimation);
    }

    public void animateFavoriteOut() {
        favoriteOutAnimation = AnimationUtils.loadAnimation(this, R.anim.favorite_out);
        favoriteOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                int srcDrawable = R.drawable.ic_favorite_off;
                favoriteIcon.setImageResource(srcDrawable);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });
        favoriteIcon.startAnimation(favoriteOutAnimation);
    }
}
