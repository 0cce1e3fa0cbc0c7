/*
 * Shows checkout payment methods as rows with a rounded background, a logo loaded from the network
 * and a description. getView picks the background and overlay from each method's background key.
 * It then starts a Picasso load into an anonymous Target, which sizes the logo to a fixed height
 * and keeps the image's aspect ratio. The logo view's tag records the newest Target, so a load
 * that finishes after its row has been reused for another method is ignored.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privodex.model.PaymentMethod;
import com.privodex.services.core.WebClient;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter of the list of payment methods in the checkout
 */
public class PaymentMethodAdapter extends ArrayAdapter<PaymentMethod> {

    Context context;
    DisplayMetrics displayMetrics ;
    Typeface typeface;
    private LayoutInflater inflater;
    private int aloneBackground;
    private int topBackground;
    private int middleBackground;
    private int bottomBackground;
    /**
     * Keeps the Targets reachable until their loads finish, since Picasso holds a Target only
     * weakly. Entries are keyed by payment method id, so binding the same method again replaces
     * its entry.
     */
    HashMap<String, Target> targets = new HashMap<>();

    public PaymentMethodAdapter(Activity activity, ArrayList<PaymentMethod> paymentMethods, Typeface typeface) {
        super(activity, R.layout.payment_method_item, paymentMethods);
        this.displayMetrics = activity.getResources().getDisplayMetrics();
        this.context = activity;
        this.typeface = typeface;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        targets.clear();
        try {
            topBackground = getDrawableId("white_balloon_top_selector", activity);
            middleBackground = getDrawableId("white_balloon_middle_rect_selector", activity);
            aloneBackground = getDrawableId("white_balloon_alone_selector", activity);
            bottomBackground = getDrawableId("white_balloon_bottom_selector", activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int getDrawableId(String drawableName, Context ctx) {
        int id = 0;
        try {
            id= ctx.getResources().getIdentifier(drawableName, "drawable", ctx.getPackageName());
        } catch (Exception e) {
            Log.e("DeliveryApp", "Failure to get drawable id.", e);
        }
        return id;
    }

    static class ViewHolder {
        ImageView logo;
        TextView descriptionText;
        RelativeLayout container;
        View overlay;
        ProgressBar progressBar;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        PaymentMethod paymentMethod ;
        try  {
            paymentMethod = getItem(position);
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.payment_method_item, parent, false);
                holder.logo = (ImageView) convertView.findViewById(R.id.payment_logo);
                holder.descriptionText = (TextView) convertView.findViewById(R.id.payment_description);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.payment_progress);

                // Tints the spinner with the app's progress color. This is done only when the row
                // is inflated, since the drawable stays with the row.
                holder.progressBar.getIndeterminateDrawable().setColorFilter(context.getResources().getColor(R.color.progress_tint), PorterDuff.Mode.SRC_IN);

                holder.container = (RelativeLayout) convertView.findViewById(R.id.payment_container);
                holder.overlay = convertView.findViewById(R.id.payment_overlay);
                holder.descriptionText.setTypeface(typeface);


                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return convertView;
        }

        try {
            // Top and middle rows show the overlay, while alone and bottom rows hide it.
            // "no_assigned" only hides the overlay and keeps whatever background the row already
            // has.
            if (paymentMethod.getBkg().equals("top")) {
                holder.container.setBackgroundResource(topBackground);
                holder.overlay.setVisibility(View.VISIBLE);
            } else if (paymentMethod.getBkg().equals("middle")) {
                holder.container.setBackgroundResource(middleBackground);
                holder.overlay.setVisibility(View.VISIBLE);
            } else if (paymentMethod.getBkg().equals("alone")) {
                holder.container.setBackgroundResource(aloneBackground);
                holder.overlay.setVisibility(View.GONE);
            } else if (paymentMethod.getBkg().equals("bottom")) {
                holder.container.setBackgroundResource(bottomBackground);
                holder.overlay.setVisibility(View.GONE);
            } else if (paymentMethod.getBkg().equals("no_assigned")) {
                holder.overlay.setVisibility(View.GONE);
            }

            // The anonymous Target needs a final reference to this row's views.
            final ViewHolder capturedHolder = holder;

            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // The tag is replaced each time the row is bound, so a callback from an older
                    // load whose Target is no longer the tag does nothing.
                    if (capturedHolder.logo.getTag() != this) {
                        return;
                    }
                    capturedHolder.progressBar.setVisibility(View.GONE);
                    // Set the new obtained size, keeping the bitmap's aspect ratio
                    int propW = bitmap.getWidth() * (int) (displayMetrics.density * 20) / bitmap.getHeight();
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) capturedHolder.logo.getLayoutParams();
                    // Existing layout params are changed in place, and new ones are built only
                    // when the view has none.
                    if (params != null) {
                        params.height = (int) (displayMetrics.density * 20);
                        params.width = propW;
                    } else {
                        params = new RelativeLayout.LayoutParams(propW, (int) (displayMetrics.density * 20));
                    }

                    // -1 is the value RelativeLayout uses for true, so this centers the logo in
                    // its parent.
                    params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                    capturedHolder.logo.setLayoutParams(params);

                    capturedHolder.logo.setImageBitmap(bitmap);
                }

                // A failed load leaves the logo and the progress bar as they were.
                @Override
                public void onBitmapFailed(Drawable drawable) {
                }

                @Override
                public void onPrepareLoad(Drawable drawable) {
                }
            };

            // The tag is set before the load starts, so the check in onBitmapLoaded sees this
            // Target as the current one.
            holder.logo.setTag(target);
            // The image path comes from the method's image name with ".png" replaced by
            // "-and.png", so "card.png" loads "card-and.png" under the checkout images base URL.
            Picasso.with(getContext())
                    .load(WebClient.URL_PAYMENTS_IMAGES_CHECKOUT + paymentMethod.getImageURL().replace(".png", "-and.png"))
                    .into(target);

            targets.put(String.valueOf(paymentMethod.getId()), target);
            // Any exception while binding is caught below and the row is returned as it was left.
            holder.descriptionText.setText(paymentMethod.getDescriptionES());

        } catch (Exception e) {
            e.printStackTrace();
            return convertView;
        }

        return convertView;
    }




}
