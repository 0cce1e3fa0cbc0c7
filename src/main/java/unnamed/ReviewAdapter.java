/*
 * Shows user reviews with avatar, rating icon, score, date, text and, depending on showDetails,
 * order and review counts. The constructor loads six rating icons and reads the separator text,
 * typefaces and tint once. getView inflates and caches the row's views on first use. It then
 * starts a Picasso avatar load, whose callback hides the spinner, and fills the text fields. An
 * exception while filling clears the text fields, so a recycled row does not show the previous
 * review's data.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privodex.model.Review;
import com.privodex.utils.RatingIconProvider;
import com.privodex.utils.MonthNames;
import com.privodex.utils.RoundedImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Adapter for the list of review
 */
@SuppressLint("ViewConstructor")
public class ReviewAdapter extends ArrayAdapter<Review> {

    /**
     * Entries 0 to 5 hold one icon per whole rating, so the rating used as an index must be
     * between 0 and 5.
     */
    int[] ratingIcons = new int[6];
    protected LayoutInflater inflater;
    private Context context;
    DisplayMetrics displayMetrics;
    Typeface boldTypeface;
    Typeface regularTypeface;
    String separator;
    boolean showDetails;
    int highlightColor;

    public ReviewAdapter(Activity activity,  ArrayList<Review> reviews, Typeface boldTypeface, Typeface regularTypeface, boolean showDetails) {
        super(activity, 0, 0, reviews);
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        context = activity;
        this.showDetails = showDetails;
        separator = activity.getString(R.string.review_separator);
        this.displayMetrics  = activity.getResources().getDisplayMetrics();
        this.boldTypeface = boldTypeface;
        this.regularTypeface = regularTypeface;
        highlightColor = activity.getResources().getColor(R.color.progress_tint);
        // Fills each index i with the rating icon of the same number.
        for (int i = 0; i<ratingIcons.length; i++) {
            if (i == 0) {
                ratingIcons[i] = R.drawable.rating_icon_0;
            } else if (i == 1) {
                ratingIcons[i] = R.drawable.rating_icon_1;
            } else if (i == 2) {
                ratingIcons[i] = R.drawable.rating_icon_2;
            } else if (i == 3) {
                ratingIcons[i] = R.drawable.rating_icon_3;
            } else if (i == 4) {
                ratingIcons[i] = R.drawable.rating_icon_4;
            } else if (i == 5) {
                ratingIcons[i] = R.drawable.rating_icon_5;
            }
        }
    }


    static class ViewHolder {
        RoundedImageView avatar;
        ImageView ratingImage;
        TextView descriptionText;
        TextView dateText;
        TextView nameText;
        TextView scoreText;
        ImageView ordersIcon;
        ImageView reviewsIcon;
        ProgressBar progressBar;
        TextView reviewsText;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        Review review = getItem(position);

        try  {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.review_item, parent, false);
                holder = new ViewHolder();

                holder.avatar = (RoundedImageView) convertView.findViewById(R.id.review_avatar);
                holder.ratingImage = (ImageView) convertView.findViewById(R.id.review_rating);
                holder.dateText  = (TextView) convertView.findViewById(R.id.review_date);
                holder.descriptionText = (TextView) convertView.findViewById(R.id.review_description);
                holder.nameText = (TextView) convertView.findViewById(R.id.review_user_name);
                holder.ordersIcon = (ImageView) convertView.findViewById(R.id.review_orders_icon);
                holder.reviewsText = (TextView) convertView.findViewById(R.id.review_reviews_text);
                holder.reviewsIcon = (ImageView) convertView.findViewById(R.id.review_reviews_icon);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.review_progress);

                // Tints the spinner once per inflated row with the highlight color read in the
                // constructor.
                holder.progressBar.getIndeterminateDrawable().setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

                holder.avatar = (RoundedImageView) convertView.findViewById(R.id.review_avatar);
                holder.scoreText = (TextView) convertView.findViewById(R.id.review_score);
                holder.ratingImage = (ImageView) convertView.findViewById(R.id.review_rating);
                holder.dateText  = (TextView) convertView.findViewById(R.id.review_date);
                holder.descriptionText = (TextView) convertView.findViewById(R.id.review_description);
                holder.nameText = (TextView) convertView.findViewById(R.id.review_user_name);

                holder.dateText.setTypeface(this.boldTypeface);
                holder.descriptionText.setTypeface(this.regularTypeface);
                holder.nameText.setTypeface(this.boldTypeface);
                holder.reviewsText.setTypeface(this.boldTypeface);
                holder.scoreText.setTypeface(this.regularTypeface);


                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return convertView;
        }

        try {
            // The spinner is shown for each new load; only onSuccess hides it, so after a failed
            // load it stays visible.
            holder.progressBar.setVisibility(View.VISIBLE);
            final ViewHolder capturedHolder = holder;
            Picasso.with(getContext())
                    .load(review.getUserAvatar())
                    .into(holder.avatar, new Callback() {
                        @Override
                        public void onSuccess() {
                            capturedHolder.avatar.setVisibility(View.VISIBLE);
                            capturedHolder.progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {

                        }
                    });

            // A rating outside 0 to 5 throws here and lands in the catch below. When it is in
            // range, the next line replaces this icon with the one from RatingIconProvider for the
            // general score.
            Integer rate = review.getRating().intValue();
            holder.ratingImage.setImageResource(this.ratingIcons[rate]);
            holder.ratingImage.setImageResource(RatingIconProvider.getInstance().getIconForRating(review.getGeneralScore()));
            // Formats the score with one decimal and a US decimal point, so 3.76 shows as "3.8".
            holder.scoreText.setText(String.format(Locale.US, "%.1f", review.getGeneralScore()));
            // The registered date is expected as year-month-day before a "T". Splitting at "T",
            // then at "-", gives [year, month, day]. A month of "03" is parsed to 3 before it is
            // turned into a name.
            String properDate[] = review.getRegisteredDate().split("T")[0].split("-");
            String month = MonthNames.getMonthName(Integer.valueOf(properDate[1]).intValue());
            holder.descriptionText.setText( review.getDescription());
            // Shown as day, month name with a period, then year.
            holder.dateText.setText(properDate[2] + " " + month + ". " + properDate[0]);

            // Without details the name line adds the separator and order count and shows both
            // count icons. With details only the name is shown and the icons are hidden.
            if(!showDetails) {
                holder.nameText.setText(review.getUserName() + " " + separator + " " + review.getOrdersQty() + " ");
                holder.reviewsText.setText(" " + separator + " " + review.getReviewsQty());
                holder.ordersIcon.setVisibility(View.VISIBLE);
                holder.reviewsIcon.setVisibility(View.VISIBLE);
            } else {
                holder.nameText.setText(review.getUserName());
                holder.reviewsText.setText("");
                holder.ordersIcon.setVisibility(View.GONE);
                holder.reviewsIcon.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Clears every text field set above so the row never mixes data from two reviews. The
            // avatar and rating image are not cleared.
            e.printStackTrace();
            holder.scoreText.setText("");
            holder.descriptionText.setText("");
            holder.dateText.setText("");
            holder.nameText.setText("");
            holder.reviewsText.setText("");
            return convertView;
        }
        return convertView;
    }
}
