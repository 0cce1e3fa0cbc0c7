/*
 * Binds a list of CreditCard items into card rows, and a footer item becomes an add-card row
 * instead. Rows are recycled through a ViewHolder kept in the view's tag. Each bind loads the card
 * logo asynchronously with Picasso into a Target that checks the holder's current position before
 * applying the bitmap. When security-code entry is on, each row's typed code is kept in an array
 * indexed by position, so it survives recycling. The delete icon reports the card to the selection
 * listener, and the add-card area calls the completion listener.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privodex.model.CreditCard;
import com.privodex.services.core.WebClient;
import com.privodex.utils.CardImageUtils;
import com.privodex.utils.ViewAnimations;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("ViewConstructor")
public class CreditCardAdapter extends ArrayAdapter<CreditCard> {

    /**
     * Cached child views of one inflated row, plus the position it is bound to now; async
     * callbacks compare that position to notice that the row was recycled.
     */
    static class ViewHolder {
        int position;

        RelativeLayout cardContainer;
        ImageView cardLogo;
        TextView cardNameText;
        TextView numberLabel;
        TextView suffixText;
        ImageView deleteIcon;
        TextView detailLabel;
        TextView expirationText;
        LinearLayout footerLayout;
        FrameLayout addCardContainer;
        Button actionButton;
        TextView titleLabel;
        ProgressBar loadingProgress;
        TextView securityCodeLabel;
        EditText securityCodeInput;
        ImageView securityCodeHelp;
        RelativeLayout selectionBackground;
        /**
         * The watcher currently attached to securityCodeInput, kept so the next bind can detach it
         * before attaching a new one.
         */
        TextWatcher securityCodeWatcher;
    }

    /**
     * One security code per position, sized from the card list passed to the constructor; a null
     * slot means nothing has been loaded from the card yet.
     */
    private String [] securityCodes;

    private CompletionListeners.CompletionListener footerClickListener;

    private CardSelectionListeners.CardSelectionListener cardClickListener;

    /**
     * Drawable ids resolved by name once at construction; each is 0 if the resource is missing.
     */
    private int selectedBackgroundRes;
    private int unselectedBackgroundRes;

    // Picasso holds targets only weakly, so they are kept here while loading
    private HashMap<String, Target> targetsByCardId = new HashMap<String, Target>();

    Typeface regularTypeface;
    Typeface boldTypeface;

    DisplayMetrics displayMetrics;
    Context context;

    private Typeface secondaryTypeface;
    private boolean showSecurityCode;

    public CreditCardAdapter(Activity context, ArrayList<CreditCard> cards, CardSelectionListeners.CardSelectionListener cardSelectionListener,
                             CompletionListeners.CompletionListener completionListener, String hint, String cardHint, Typeface regularTypeface, Typeface boldTypeface, Typeface secondaryTypeface, boolean showSecurityCode) {
        super(context, 0, cards);
        // Display metrics are kept for converting the logo height from dp to pixels in the image
        // callback.
        displayMetrics = context.getResources().getDisplayMetrics();
        this.context = context;
        this.cardClickListener = cardSelectionListener;
        this.footerClickListener = completionListener;
        this.regularTypeface = regularTypeface;
        this.boldTypeface = boldTypeface;
        this.secondaryTypeface = secondaryTypeface;
        targetsByCardId.clear();

        this.selectedBackgroundRes = getDrawableId("orange_balloon_credit_card_selected_item", context);
        this.unselectedBackgroundRes = getDrawableId("white_balloon_credit_card_item", context);

        securityCodes = new String[cards.size()];

        this.showSecurityCode = showSecurityCode;
    }

    /**
     * Resources.getIdentifier returns 0 when no drawable of that name exists; any exception is
     * logged and also yields 0.
     */
    private int getDrawableId(String name, Context context) {
        int id = 0;
        try {
            Resources res = context.getResources();
            String pkgName = context.getPackageName();

            id = res.getIdentifier(name, "drawable", pkgName);
        } catch (Exception e) {
            Log.e("CardsApp", "Failure to get drawable id.", e);
        }
        return id;
    }

    @Override
    public View getView(final int position, View contentView, ViewGroup parent) {
        try {
            CreditCard item = getItem(position);
            final ViewHolder holder;

            // A null convert view means there is no row to recycle: a new row is inflated, every
            // child is looked up once and the spinner is tinted. Otherwise the holder stored in
            // the tag is reused.
            if (contentView == null) {
                holder = new ViewHolder();

                contentView = LayoutInflater.from(getContext()).inflate(
                        R.layout.credit_card_item, parent, false);

                holder.cardContainer = (RelativeLayout)contentView.findViewById(R.id.card_container);

                holder.cardLogo = (ImageView)contentView.findViewById(R.id.card_logo);
                holder.cardNameText = (TextView)contentView.findViewById(R.id.card_name);
                holder.numberLabel = (TextView)contentView.findViewById(R.id.card_number_label);
                holder.suffixText = (TextView)contentView.findViewById(R.id.card_suffix);
                holder.deleteIcon = (ImageView)contentView.findViewById(R.id.card_delete);
                holder.detailLabel = (TextView)contentView.findViewById(R.id.card_detail_label);
                holder.expirationText = (TextView)contentView.findViewById(R.id.card_expiration);
                holder.securityCodeLabel = (TextView) contentView.findViewById(R.id.security_code_label);
                holder.securityCodeInput = (EditText) contentView.findViewById(R.id.security_code_input);
                holder.securityCodeHelp = (ImageView) contentView.findViewById(R.id.security_code_help);
                holder.selectionBackground = (RelativeLayout)contentView.findViewById(R.id.selection_background);

                holder.footerLayout = (LinearLayout)contentView.findViewById(R.id.footer_layout);
                holder.addCardContainer = (FrameLayout)contentView.findViewById(R.id.add_card_container);
                holder.actionButton = (Button)contentView.findViewById(R.id.action_button);
                holder.titleLabel = (TextView)contentView.findViewById(R.id.title_label);

                holder.loadingProgress = (ProgressBar)contentView.findViewById(R.id.loading_progress);
                // SRC_IN recolors the spinner's drawable with progress_tint while keeping its
                // shape.
                holder.loadingProgress.getIndeterminateDrawable().setColorFilter(context.getResources().getColor(R.color.progress_tint), android.graphics.PorterDuff.Mode.SRC_IN);

                holder.cardNameText.setTypeface(boldTypeface);
                holder.titleLabel.setTypeface(regularTypeface);
                holder.actionButton.setTypeface(boldTypeface);

                holder.numberLabel.setTypeface(regularTypeface);
                holder.expirationText.setTypeface(boldTypeface);

                holder.suffixText.setTypeface(secondaryTypeface);
                holder.detailLabel.setTypeface(secondaryTypeface);
                holder.securityCodeLabel.setTypeface(secondaryTypeface);

                contentView.setTag(holder);
            } else {
                holder = (ViewHolder) contentView.getTag();
            }

            // Updated on every bind, because both the pending image load and the security code
            // watcher read holder.position to find the row currently shown.
            holder.position = position;

            if(!item.isFooter()) {
                final ViewHolder loadingDataHolder = holder;
                Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                        // A recycled row may show another card by the time the bitmap arrives, so
                        // a stale bitmap is dropped.
                        if (loadingDataHolder.position != position) {
                            return;
                        }
                        loadingDataHolder.loadingProgress.setVisibility(View.GONE);
                        // The logo is scaled to 20 dp high with its aspect ratio kept: at density
                        // 2.0 the height is 40 px, and a 120x60 bitmap gets width 120*40/60 = 80
                        // px.
                        int heightSize = 20;

                        int height = (int) (heightSize * displayMetrics.density);

                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) loadingDataHolder.cardLogo.getLayoutParams();

                        if (layoutParams != null) {
                            layoutParams.height = (int) (heightSize * displayMetrics.density);
                            layoutParams.width = (bitmap.getWidth() * height) / bitmap.getHeight();
                        } else {
                            layoutParams = new RelativeLayout.LayoutParams(
                                    (bitmap.getWidth() * height) / bitmap.getHeight(),
                                    (int) (heightSize * displayMetrics.density)
                            );
                        }

                        loadingDataHolder.cardLogo.setLayoutParams(layoutParams);
                        loadingDataHolder.cardLogo.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Drawable drawable) {
                        //if cannot load image...
                    }

                    @Override
                    public void onPrepareLoad(Drawable drawable) {
                    }
                };

                String image = null;
                if (item.getCardName() != null && !item.getCardName().equals("")) {
                    holder.cardNameText.setText(item.getCardName());
                } else {
                    holder.cardNameText.setText("");
                }

                // With an image name such as "gold.png" the URL ends in "gold-and.png". Without
                // one, the URL is built from the normalized card name, lowercased with spaces
                // turned to hyphens: a name that normalizes to "Gold Card" gives
                // "pay-gold-card-and.png".
                if (item.getImage() != null)
                    image = WebClient.URL_PAYMENTS_IMAGES_CHECKOUT + item.getImage().replace(".png", "-and.png");
                else {
                    image = WebClient.URL_PAYMENTS_IMAGES_CHECKOUT + "pay-" + CardImageUtils.normalize(item.getCardName()).toLowerCase().replace(" ","-") + "-and.png";
                }

                Picasso.with(getContext()).load(image).into(target);

                // Keyed by card id, so binding the same card again replaces its earlier target,
                // and the map holds at most one target per id.
                targetsByCardId.put(String.valueOf(item.getId()), target);
                // Card rows hide the footer and show every card field, undoing what a footer bind
                // may have left on a recycled view.
                holder.footerLayout.setVisibility(View.GONE);

                holder.cardLogo.setVisibility(View.VISIBLE);
                holder.numberLabel.setVisibility(View.VISIBLE);
                holder.suffixText.setVisibility(View.VISIBLE);
                // A saved card shows its delete icon (confirm dialog 104 in the manager).
                holder.deleteIcon.setVisibility(View.VISIBLE);
                holder.detailLabel.setVisibility(View.VISIBLE);
                holder.expirationText.setVisibility(View.VISIBLE);

                holder.suffixText.setText(item.getSuffix());
                holder.expirationText.setText(item.getExpiration());

                // The delete icon passes the card to the selection listener; what happens next is
                // up to that listener.
                holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cardClickListener.onCardSelected(item);
                    }
                });

                // Selection sets both the background resource and whether the selection strip is
                // expanded or collapsed.
                if (item.isSelected()) {
                    holder.cardContainer.setBackgroundResource(selectedBackgroundRes);
                    ViewAnimations.expand(holder.selectionBackground);
                } else {
                    holder.cardContainer.setBackgroundResource(unselectedBackgroundRes);
                    ViewAnimations.collapse(holder.selectionBackground);
                }

                // When security codes are off, these views are not touched here and keep their
                // layout state.
                if(showSecurityCode) {
                    if(item.isSelected()) {
                        holder.securityCodeLabel.setVisibility(View.VISIBLE);
                        holder.securityCodeInput.setVisibility(View.VISIBLE);
                        holder.securityCodeHelp.setVisibility(View.VISIBLE);
                    }else {
                        // INVISIBLE rather than GONE, so the hidden fields still take up their
                        // space in unselected rows.
                        holder.securityCodeLabel.setVisibility(View.INVISIBLE);
                        holder.securityCodeInput.setVisibility(View.INVISIBLE);
                        holder.securityCodeHelp.setVisibility(View.INVISIBLE);
                    }

                    // The slot is filled from the card the first time, or refilled when it is
                    // empty and the card has a code; otherwise what the user typed is kept.
                    if (securityCodes[position] == null || (securityCodes[position].isEmpty() && item.getSecurityCode() != null)) {
                        securityCodes[position] = item.getSecurityCode();
                    }

                    // The previous watcher is detached first, so the setText below does not fire
                    // it and watchers do not pile up on a recycled EditText.
                    if (holder.securityCodeWatcher != null) {
                        holder.securityCodeInput.removeTextChangedListener(holder.securityCodeWatcher);
                    }

                    holder.securityCodeInput.setText(securityCodes[position]);

                    holder.securityCodeWatcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            // Reads holder.position when the edit happens, so the text lands in
                            // the slot of the row the holder shows now; it is stored trimmed.
                            securityCodes[holder.position] = editable.toString().trim();
                        }
                    };
                    holder.securityCodeInput.addTextChangedListener(holder.securityCodeWatcher);
                }
            } else {
                // Footer rows get the footer background and a visible add-card area, and every
                // card-only view is set to GONE, so only the footer content remains.
                holder.cardContainer.setBackgroundResource(R.drawable.footer_background);
                holder.footerLayout.setVisibility(View.VISIBLE);
                holder.addCardContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        footerClickListener.onCompleted();
                    }
                });

                holder.cardLogo.setVisibility(View.GONE);
                holder.numberLabel.setVisibility(View.GONE);
                holder.suffixText.setVisibility(View.GONE);
                holder.deleteIcon.setVisibility(View.GONE);
                holder.detailLabel.setVisibility(View.GONE);
                holder.expirationText.setVisibility(View.GONE);
                holder.cardNameText.setText("");
                // As in the card branch, the security code views are changed only when the feature
                // is on.
                if (showSecurityCode) {
                    holder.securityCodeLabel.setVisibility(View.GONE);
                    holder.securityCodeInput.setVisibility(View.GONE);
                    holder.securityCodeHelp.setVisibility(View.GONE);
                }
                ViewAnimations.collapse(holder.selectionBackground);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return contentView;
    }
}
