/*
 * Turns a list of strings into side-menu rows. Each item string is matched against localized
 * labels loaded in the constructor, and getView sets up a recycled row (icon, round avatar,
 * spinner, title, subtitle, divider) to match that item. The constructor records sizes and flags,
 * then calls applyLayoutMetrics, which converts dp sizes to pixels with the display density,
 * builds shared layout params and computes separatorHeight so that a "Separator" row fills the
 * height the other rows leave free. The avatar row and the primaryLabel row load bitmaps with
 * Picasso into Target objects kept on the ViewHolder. A loaded avatar is also recorded through
 * AppPreferences and written as a PNG to app-private storage.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privodex.services.core.WebClient;
import com.privodex.utils.AppPreferences;
import com.privodex.utils.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class MenuListAdapter extends ArrayAdapter<String> {
    /**
     * Application context shared by every instance because the field is static; each constructor
     * overwrites it. applyLayoutMetrics, computeRowHeight, getStatusBarHeight and the avatar
     * Target callback all read it, so it must be set before any of them run.
     */
    private static Context appContext = null;
    private LayoutInflater inflater;
    public Listeners.Listener listener;

    /**
     * Set from containerHeight in applyLayoutMetrics and used as the total height that the counted
     * rows, the status bar and the separator row share.
     */
    private int listWidth = 0;
    /**
     * Pixel height of the platform status bar, or 0 when the platform dimension is not found;
     * subtracted before the separator height is derived.
     */
    private int statusBarHeight = 0;
    /**
     * Height in pixels given to the "Separator" row in getView; recomputed by applyLayoutMetrics
     * and computeRowHeight, and can be negative when the counted rows exceed the available height.
     */
    private int separatorHeight = 0;
    /**
     * Fixed row height in pixels (56 dp scaled by density) applied to every non-separator row, and
     * the unit per row in the separator arithmetic.
     */
    int minRowHeight = 0;
    /**
     * When true, the secondaryLabel row also shows its divider and the subtitle text; other rows
     * always hide both.
     */
    boolean showSubtitle = false;

    /**
     * Total height passed by the caller; copied into listWidth by applyLayoutMetrics.
     */
    private int containerHeight = 0;
    /**
     * Only the values 36 and 96 change anything: they pick an avatar size of 39 or 45 dp instead
     * of 41 dp.
     */
    private int screenDpi = 0;
    /**
     * The sizes and margins below start in dp and are scaled in place by applyLayoutMetrics, so
     * they hold dp before that call and pixels after it. Example at density 2.0: iconSize 30
     * becomes 60, smallIconSize 25 becomes 50, minItemHeight 51 becomes 102.
     */
    private int minItemHeight = 51;
    private int iconMarginStart = 10;
    private int avatarMarginStart = 5;
    private int iconSize = 30;
    private int smallIconSize = 25;
    private int avatarSize = 41;
    /**
     * One params object per icon size, built once in applyLayoutMetrics and handed to every row
     * that uses that size. Each centers the view vertically and adds a start margin.
     */
    RelativeLayout.LayoutParams iconLayoutParams, smallIconLayoutParams, avatarLayoutParams;

    /**
     * Static, so the avatar URL and the displayed user name are shared across instances and
     * reflect the most recently constructed adapter.
     */
    private static String avatarUrl, userLabel;
    /**
     * Only contestId gets the "" initializer; primaryLabel and secondaryLabel stay null until the
     * constructor assigns them. contestId is appended to WebClient.URL_CONTEST when the
     * primaryLabel row loads its icon.
     */
    String primaryLabel, secondaryLabel, contestId = "";
    /**
     * Together with whether primaryLabel and secondaryLabel are empty, selects the 10-row count in
     * the separator arithmetic.
     */
    boolean showBadge = false;
    /**
     * Applied to the title and subtitle only when a row is first inflated; recycled rows keep it.
     */
    Typeface typeface;

    /**
     * avatarLabel must be non-null because equals is called on it. When it is non-empty, shorCode
     * and title must be non-null too, since applyLayoutMetrics calls equals on them. A non-empty
     * avatarLabel selects the user-info row count and makes prefsUserLabel eligible as the shown
     * name.
     */
    public MenuListAdapter(Context context, ArrayList<String> items, String avatarLabel, String url, int height, int dpi, String prefsUserLabel, Listeners.Listener itemListener, String shorCode, String title, boolean showSubLabelText, boolean showPrimaryBadge, String code, Typeface serverTypeface) {
        // The base adapter keeps the item list; getView reads each row's string through getItem.
        super(context, R.layout.menu_row, items);
        // Must come first: getStatusBarHeight and applyLayoutMetrics below read appContext. On the
        // first construction they would otherwise dereference null.
        appContext = context.getApplicationContext();
        listener = itemListener;

        containerHeight = height;
        screenDpi = dpi;
        // These fields feed the row-count choice in applyLayoutMetrics, so they have to be
        // assigned before it is called below.
        primaryLabel = shorCode;
        secondaryLabel = title;
        showSubtitle = showSubLabelText;
        contestId = code;
        showBadge = showPrimaryBadge;

        // Used to tint each row's indeterminate spinner when the row is inflated.
        accentColor = context.getResources().getColor(R.color.menu_accent);

        statusBarHeight = getStatusBarHeight();
        // updateRowHeight ends up true exactly when avatarLabel is non-empty. It is passed as
        // hasUserInfo, which picks between the 3/4-row and the 7-to-10-row counts.
        boolean updateRowHeight = true;
        if(!avatarLabel.equals("")) updateRowHeight = true;
        else                        updateRowHeight = false;
        applyLayoutMetrics(updateRowHeight);

        // getView identifies rows by comparing each item string with these localized labels. The
        // item list must therefore contain the same resolved strings for rows to be styled.
        profileLabel       = context.getResources().getString(R.string.menu_profile);
        ordersLabel        = context.getResources().getString(R.string.menu_orders);
        favoritesLabel     = context.getResources().getString(R.string.menu_favorites);
        addressesLabel     = context.getResources().getString(R.string.menu_addresses);
        paymentLabel       = context.getResources().getString(R.string.menu_payment);
        promotionsLabel    = context.getResources().getString(R.string.menu_promotions);
        logoutLabel        = context.getResources().getString(R.string.menu_logout);
        helpLabel          = context.getResources().getString(R.string.menu_help);
        settingsLabel      = context.getResources().getString(R.string.menu_settings);
        aboutLabel         = context.getResources().getString(R.string.menu_about);
        avatarRowLabel     = context.getResources().getString(R.string.menu_avatar);
        sectionHeaderLabel = context.getResources().getString(R.string.menu_section_header);
        footerLabel        = context.getResources().getString(R.string.menu_footer);
        subtitleText       = context.getResources().getString(R.string.menu_subtitle);

        // Accessibility texts that getView sets as the title's content description for the
        // matching row.
        profileDescription    = context.getResources().getString(R.string.desc_profile);
        ordersDescription     = context.getResources().getString(R.string.desc_orders);
        favoritesDescription  = context.getResources().getString(R.string.desc_favorites);
        addressesDescription  = context.getResources().getString(R.string.desc_addresses);
        paymentDescription    = context.getResources().getString(R.string.desc_payment);
        promotionsDescription = context.getResources().getString(R.string.desc_promotions);
        logoutDescription     = context.getResources().getString(R.string.desc_logout);
        helpDescription       = context.getResources().getString(R.string.desc_help);
        settingsDescription   = context.getResources().getString(R.string.desc_settings);
        aboutDescription      = context.getResources().getString(R.string.desc_about);
        separatorDescription  = context.getResources().getString(R.string.desc_separator);
        avatarDescription     = context.getResources().getString(R.string.desc_avatar);

        // userLabel takes prefsUserLabel only when avatarLabel is non-empty and prefsUserLabel is
        // non-null and non-empty. Examples: avatarLabel "A" with prefsUserLabel "B" gives "B";
        // avatarLabel "A" with prefsUserLabel null gives "A"; an empty avatarLabel gives "".
        avatarUrl = url;
        if(!avatarLabel.equals("") && prefsUserLabel != null && !prefsUserLabel.equals(""))   userLabel = prefsUserLabel;
        else                                                                                   userLabel = avatarLabel;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // State list so the title color follows the row's pressed or selected state; reapplied in
        // each branch because some rows override it.
        textColors = context.getResources().getColorStateList(R.color.menu_text);

        typeface = serverTypeface;
    }

    /**
     * Scales all dp sizes by the display density, builds the three shared LayoutParams, then
     * counts the fixed-height rows to size the separator. The count starts at 9 and stays there
     * when no user-info condition matches. Example: primaryLabel non-empty, secondaryLabel empty.
     */
    public void applyLayoutMetrics(boolean hasUserInfo)
    {
        int menuItemCount    = 9;

        DisplayMetrics displayMetrics = appContext.getResources().getDisplayMetrics();
        // From here on containerHeight, under the name listWidth, is the total height the rows
        // divide.
        listWidth = containerHeight;
        // Every case scales minItemHeight the same way. Only 36 and 96 differ, by replacing the 41
        // dp avatar size before it is scaled below.
        switch(screenDpi) {
            case 36:
                minItemHeight = (int)(minItemHeight * displayMetrics.density);
                avatarSize = 39;
                break;
            case 72:
                minItemHeight = (int)(minItemHeight * displayMetrics.density);
                break;
            case 96:
                minItemHeight = (int)(minItemHeight * displayMetrics.density);
                avatarSize = 45;
                break;
            default:
                minItemHeight = (int)(minItemHeight * displayMetrics.density);
                break;
        }

        // Each value is truncated to an int after scaling. Example at density 1.5: smallIconSize
        // 25 becomes 37.
        iconSize         = (int)(iconSize * displayMetrics.density);
        smallIconSize    = (int)(smallIconSize * displayMetrics.density);
        avatarSize       = (int)(avatarSize * displayMetrics.density);
        iconMarginStart  = (int)(iconMarginStart * displayMetrics.density);
        avatarMarginStart  = (int)(avatarMarginStart * displayMetrics.density);

        // Shared params for ordinary row icons: square iconSize, start margin, centered vertically
        // in the RelativeLayout row.
        iconLayoutParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
        iconLayoutParams.setMargins(iconMarginStart, 0, 0, 0);
        iconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        // Same shape at the smaller size; getView uses these for the help, about and footer rows.
        smallIconLayoutParams = new RelativeLayout.LayoutParams(smallIconSize, smallIconSize);
        smallIconLayoutParams.setMargins(iconMarginStart, 0, 0, 0);
        smallIconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        // Avatar params use their own smaller start margin; both the avatar view and the
        // placeholder icon on the avatar row use them.
        avatarLayoutParams = new RelativeLayout.LayoutParams(avatarSize, avatarSize);
        avatarLayoutParams.setMargins(avatarMarginStart, 0, 0, 0);
        avatarLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        // 56 dp per row. Example at density 3.0: 168 pixels.
        minRowHeight = (int)(56.0f * displayMetrics.density);
        // The separator row fills whatever height the visible menu rows leave free
        if(hasUserInfo == false) {
            // Without user info, 4 rows are counted when the menu_extra_row resource is true,
            // otherwise 3.
            if(appContext.getResources().getBoolean(R.bool.menu_extra_row) == true) menuItemCount = 4;
            else                                                                               menuItemCount = 3;
            // Example: height 1920, status bar 72, density 3.0 and 4 rows give 1920 - 72 - 4 * 168
            // = 1176 pixels for the separator.
            separatorHeight = listWidth - statusBarHeight - (menuItemCount * minRowHeight);
        } else {
            // Both labels non-empty with badge gives 10. Without badge, or with only
            // secondaryLabel set and no badge, or with both empty, it gives 8. Any other
            // combination keeps 9.
            if(!primaryLabel.equals("") && !secondaryLabel.equals("") && showBadge == true)       menuItemCount = 10;
            else if(!primaryLabel.equals("") && !secondaryLabel.equals("") && showBadge == false) menuItemCount = 8;
            else if(primaryLabel.equals("") && !secondaryLabel.equals("") && showBadge == false)  menuItemCount = 8;
            else if(primaryLabel.equals("") && secondaryLabel.equals(""))                         menuItemCount = 8;
            // Each resource flag removes one counted row. Example: 10 rows, menu_extra_row false,
            // menu_plain_avatar_row true, menu_optional_row true gives 8. With height 1920, status
            // bar 72 and density 3.0 that leaves 1920 - 72 - 8 * 168 = 504.
            if(appContext.getResources().getBoolean(R.bool.menu_extra_row) == false)        menuItemCount -= 1;
            if(appContext.getResources().getBoolean(R.bool.menu_plain_avatar_row) == true)  menuItemCount -= 1;
            if(appContext.getResources().getBoolean(R.bool.menu_optional_row) == false)     menuItemCount -= 1;
            // Below zero when the counted rows and status bar need more than containerHeight.
            separatorHeight = listWidth - statusBarHeight - (menuItemCount * minRowHeight);
        }
    }

    /**
     * Repeats only the row counting and separator sizing of applyLayoutMetrics, with the already
     * scaled minRowHeight and listWidth, so sizes are not scaled a second time. The new
     * separatorHeight is used the next time getView binds the "Separator" row.
     */
    public void computeRowHeight(boolean hasUserInfo)
    {
        int menuItemCount    = 9;

        if(hasUserInfo == false) {
            if(appContext.getResources().getBoolean(R.bool.menu_extra_row) == true) menuItemCount = 4;
            else                                                                               menuItemCount = 3;
            separatorHeight = listWidth - statusBarHeight - (menuItemCount * minRowHeight);
        } else {
            if(!primaryLabel.equals("") && !secondaryLabel.equals("") && showBadge == true)       menuItemCount = 10;
            else if(!primaryLabel.equals("") && !secondaryLabel.equals("") && showBadge == false) menuItemCount = 8;
            else if(primaryLabel.equals("") && !secondaryLabel.equals("") && showBadge == false)  menuItemCount = 8;
            else if(primaryLabel.equals("") && secondaryLabel.equals(""))                         menuItemCount = 8;
            if(appContext.getResources().getBoolean(R.bool.menu_extra_row) == false)        menuItemCount -= 1;
            if(appContext.getResources().getBoolean(R.bool.menu_plain_avatar_row) == true)  menuItemCount -= 1;
            if(appContext.getResources().getBoolean(R.bool.menu_optional_row) == false)     menuItemCount -= 1;
            separatorHeight = listWidth - statusBarHeight - (menuItemCount * minRowHeight);
        }
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's own status_bar_height dimension by name. getIdentifier returns 0
        // when no such resource exists, which leaves the result at 0.
        int resourceId = appContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = appContext.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Localized texts filled by the constructor; getView compares items against them in a fixed
     * order, and the first equal label wins.
     */
    String profileLabel;
    String ordersLabel;
    String favoritesLabel;
    String addressesLabel;
    String paymentLabel;
    String promotionsLabel;
    String logoutLabel;
    String helpLabel;
    String settingsLabel;
    String aboutLabel;
    String avatarRowLabel;
    String sectionHeaderLabel;
    String footerLabel;
    String subtitleText;

    /**
     * Content descriptions for the title views, also filled by the constructor.
     */
    String profileDescription;
    String ordersDescription;
    String favoritesDescription;
    String addressesDescription;
    String paymentDescription;
    String promotionsDescription;
    String logoutDescription;
    String helpDescription;
    String settingsDescription;
    String aboutDescription;
    String separatorDescription;
    String avatarDescription;

    private ColorStateList textColors;
    int accentColor;

    /**
     * Caches the child views of one inflated row so recycled rows skip findViewById. imageTarget
     * keeps the row's Picasso Target strongly referenced; Picasso holds targets only weakly, so an
     * anonymous Target kept nowhere else could be collected before its bitmap arrives.
     */
    static class ViewHolder {
        RelativeLayout rowLayout;
        ImageView iconView;
        RoundedImageView avatarView;
        ProgressBar progressView;
        TextView titleView, subtitleView;
        View dividerView;
        Target imageTarget;
    }

    /**
     * Rows are recycled across item types, so each branch sets the visibility, background, text
     * and height of every child again. Dropping one of those calls would let state from the
     * previously bound item show through. An item that matches no branch is returned as inflated
     * or as last bound. The item must be non-null, because equals is called on it.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final String item     = getItem(position);
        ViewHolder viewHolder = null;

        if(convertView == null) {
            viewHolder = new ViewHolder();
            // Inflating against the parent without attaching lets the row receive list layout
            // params, which the branches below resize.
            convertView = inflater.inflate(R.layout.menu_row, parent, false);

            viewHolder.rowLayout = (RelativeLayout)convertView.findViewById(R.id.menu_row_layout);
            viewHolder.iconView = (ImageView) convertView.findViewById(R.id.menu_icon);
            viewHolder.avatarView = (RoundedImageView) convertView.findViewById(R.id.menu_avatar);
            viewHolder.progressView = (ProgressBar) convertView.findViewById(R.id.menu_progress);
            // The tint is set once per inflated row, since it stays on the spinner drawable across
            // rebinds.
            viewHolder.progressView.getIndeterminateDrawable().setColorFilter(accentColor , PorterDuff.Mode.SRC_IN);

            viewHolder.titleView = (TextView) convertView.findViewById(R.id.menu_title);
            viewHolder.dividerView = convertView.findViewById(R.id.menu_divider);
            viewHolder.subtitleView = (TextView) convertView.findViewById(R.id.menu_subtitle);

            // Defaults for a new row. The typeface is applied only here, so it carries over to
            // every later binding of this view.
            viewHolder.rowLayout.setBackgroundResource(R.drawable.menu_row_background);
            viewHolder.titleView.setTextColor(textColors);
            viewHolder.subtitleView.setTypeface(typeface);
            viewHolder.titleView.setTypeface(typeface);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The literal "Separator" is checked before any localized label. The row is emptied, its
        // minimum height is dropped to 0 so it can be shorter than minItemHeight, and its height
        // becomes separatorHeight.
        if(item.equals("Separator")) {
            viewHolder.rowLayout.setBackgroundResource(R.drawable.menu_separator_background);
            viewHolder.titleView.setTextColor(textColors);
            viewHolder.iconView.setBackgroundResource(0);
            viewHolder.iconView.setVisibility(View.GONE);
            viewHolder.progressView.setVisibility(View.GONE);
            viewHolder.titleView.setText(profileLabel);
            viewHolder.titleView.setVisibility(View.GONE);
            viewHolder.avatarView.setVisibility(View.GONE);
            viewHolder.titleView.setContentDescription(profileDescription);
            viewHolder.titleView.setContentDescription(separatorDescription);
            viewHolder.dividerView.setVisibility(View.GONE);
            viewHolder.subtitleView.setVisibility(View.GONE);
            viewHolder.rowLayout.setMinimumHeight(0);

            AbsListView.LayoutParams params = (AbsListView.LayoutParams) viewHolder.rowLayout.getLayoutParams();
            viewHolder.rowLayout.setBackgroundResource(R.drawable.menu_separator_background);
            // The height is only changed when the row already has layout params; otherwise the
            // list sizes it.
            if(params != null) {
                params.height = separatorHeight;
                viewHolder.rowLayout.setLayoutParams(params);
            }
        }
        else if(item.equals(profileLabel)) {
            viewHolder.rowLayout.setMinimumHeight(minItemHeight);
            viewHolder.rowLayout.setBackgroundResource(R.drawable.menu_row_background);
            viewHolder.titleView.setTextColor(textColors);
            viewHolder.avatarView.setVisibility(View.GONE);
            viewHolder.iconView.setLayoutParams(iconLayoutParams);
            viewHolder.iconView.setBackgroundResource(0);
            viewHolder.iconView.setVisibility(View.VISIBLE);
            viewHolder.progressView.setVisibility(View.GONE);
            viewHolder.titleView.setText(profileLabel);
            viewHolder.titleView.setContentDescription(profileDescription);
            viewHolder.titleView.setVisibility(View.VISIBLE);
            viewHolder.iconView.setImageResource(R.drawable.ic_menu_profile);
            viewHolder.dividerView.setVisibility(View.GONE);
            viewHolder.subtitleView.setVisibility(View.GONE);

            // Fixed height resets whatever a recycled separator row left in the params.
            AbsListView.LayoutParams params = (AbsListView.LayoutParams) viewHolder.rowLayout.getLayoutParams();
            if(params != null) {
                params.height = minRowHeight;
                viewHolder.rowLayout.setLayoutParams(params);
            }
        }
        else if(item.equals(ordersLabel)) {
            viewHolder.avatarView.setVisibility(View.GONE);
            viewHolder.rowLayout.setMinimumHeight(minItemHeight);
            viewHolder.rowLayout.setBackgroundResource(R.drawable.menu_row_background);
            viewHolder.titleView.setTextColor(textColors);
            viewHolder.iconView.setBackgroundResource(0);
            viewHolder.titleView.setContentDescription(ordersDescription);
            viewHolder.iconView.setLayoutParams(iconLayoutParams);
            viewHolder.iconView.setVisibility(View.VISIBLE);
            viewHolder.progressView.setVisibility(View.GONE);
            viewHolder.titleView.setText(ordersLabel);
            viewHolder.titleView.setVisibility(View.VISIBLE);
            viewHolder.iconView.setImageResource(R.drawable.ic_menu_item);
            viewHolder.dividerView.setVisibility(View.GONE);
            viewHolder.subtitleView.setVisibility(View.GONE);

            AbsListView.LayoutParams params = (AbsListView.LayoutParams) viewHolder.rowLayout.getLayoutParams();
            if(params != null) {
                params.height = minRowHeight;
                viewHolder.rowLayout.setLayoutParams(params);
            }
        }
        else if(item.equals(favoritesLabel)) {
            viewHolder.avatarView.setVisibility(View.GONE);
            viewHolder.rowLayout.setMinimumHeight(minItemHeight);
            viewHolder.rowLayout.setBackgroundResource(R.drawable.menu_row_background);
            viewHolder.titleView.setTextColor(textColors);
            viewHolder.iconView.setBackgroundResource(0);
            viewHolder.titleView.setContentDescription(favoritesDescription);
            viewHolder.iconView.setLayoutParams(iconLayoutParams);
            viewHolder.iconView.setVisibility(View.VISIBLE);
            viewHolder.progressView.setVisibility(View.GONE);
            viewHolder.titleView.setText(favoritesLabel);
            viewHolder.titleView.setVisibility(View.VISIBLE);
            viewHolder.iconView.setImageResource(R.drawable.ic_menu_item);
            viewHolder.dividerView.setVisibility(View.GONE);
            viewHolder.subtitleView.setVisibility(View.GONE);

            AbsListView.LayoutParams params = (AbsListView.LayoutParams) viewHolder.rowLayout.getLayoutParams();
            if(params != null) {
                params.height = minRowHeight;
                viewHolder.rowLayout.setLayoutParams(params);
            }
        }
        else if(item.equals(addressesLabel)) {
            viewHolder.avatarView.setVisibility(View.GONE);
            viewHolder.rowLayout.setMinimumHeight(minItemHeight);
            viewHolder.rowLayout.setBackgroundResource(R.drawable.menu_row_background);
            viewHolder.titleView.setTextColor(textColors);
            viewHolder.iconView.setBackgroundResource(0);
            viewHolder.titleView.setContentDescription(addressesDescription);
            viewHolder.iconView.setLayoutParams(iconLayoutParams);
            viewHolder.iconView.setVisibility(View.VISIBLE);
            viewHolder.progressView.setVisibility(View.GONE);
            viewHolder.titleView.setText(addressesLabel);
            viewHolder.titleView.setVisibility(View.VISIBLE);
            viewHolder.iconView.setImageResource(R.drawable.ic_menu_item);
            viewHolder.dividerView.setVisibility(View.GONE);
            viewHolder.subtitleView.setVisibility(View.GONE);

            AbsListView.LayoutParams params = (AbsListView.LayoutParams) viewHolder.rowLayout.getLayoutParams();
            if(params != null) {
                params.height = minRowHeight;
                viewHolder.rowLayout.setLayoutParams(params);
            }
        }
        else if(item.equals(paymentLabel)) {
            viewHolder.avatarView.setVisibility(View.GONE);
            viewHolder.rowLayout.setMinimumHeight(minItemHeight);
            viewHolder.rowLayout.setBackgroundResource(R.drawable.menu_row_background);
            viewHolder.titleView.setTextColor(textColors);
            viewHolder.iconView.setBackgroundResource(0);
            viewHolder.titleView.setContentDescription(paymentDescription);
            viewHolder.iconView.setLayoutParams(iconLayoutParams);
            viewHolder.iconView.setVisibility(View.VISIBLE);
            viewHolder.progressView.setVisibility(View.GONE);
            viewHolder.titleView.setText(paymentLabel);
            viewHolder.titleView.setVisibility(View.VISIBLE);
            viewHolder.iconView.setImageResource(R.drawable.ic_menu_item);
            viewHolder.dividerView.setVisibility(View.GONE);
            viewHolder.subtitleView.setVisibility(View.GONE);

            AbsListView.LayoutParams params = (AbsListView.LayoutParams) viewHolder.rowLayout.getLayoutParams();
            if(params != null) {
                params.height = minRowHeight;
                viewHolder.rowLayout.setLayoutParams(params);
            }
        }
        else if(item.equals(promotionsLabel)) {
            viewHolder.avatarView.setVisibility(View.GONE);
            viewHolder.rowLayout.setMinimumHeight(minItemHeight);
            viewHolder.rowLayout.setBackgroundResource(R.drawable.menu_row_background);
            viewHolder.titleView.setTextColor(textColors);
            viewHolder.iconView.setBackgroundResource(0);
            viewHolder.titleView.setContentDescription(promotionsDescription);
            viewHolder.iconView.setLayoutParams(iconLayoutParams);
            viewHolder.iconView.setVisibility(View.VISIBLE);
            viewHolder.progressView.setVisibility(View.GONE);
            viewHolder.titleView.setText(promotionsLabel);
            viewHolder.titleView.setVisibility(View.VISIBLE);
            viewHolder.iconView.setImageResource(R.drawable.ic_menu_item);
            viewHolder.dividerView.setVisibility(View.GONE);
            viewHolder.subtitleView.setVisibility(View.GONE);

            AbsListView.LayoutParams params = (AbsListView.LayoutParams) viewHolder.rowLayout.getLayoutParams();
            if(params != null) {
                params.height = minRowHeight;
                viewHolder.rowLayout.setLayoutParams(params);
            }
        }
        else if(item.equals(logoutLabel)) {
            viewHolder.avatarView.setVisibility(View.GONE);
            viewHolder.rowLayout.setMinimumHeight(minItemHeight);
            viewHolder.rowLayout.setBackgroundResource(R.drawable.menu_logout_background);
            viewHolder.titleView.setTextColor(textColors);
            viewHolder.iconView.setBackgroundResource(0);
            viewHolder.titleView.setContentDescription(logoutDescription);
            viewHolder.iconView.setLayoutParams(iconLayoutParams);
            viewHolder.iconView.setVisibility(View.GONE);
            viewHolder.progressView.setVisibility(View.GONE);
            viewHolder.titleView.setText(logoutLabel);
            viewHolder.titleView.setVisibility(View.VISIBLE);
            viewHolder.dividerView.setVisibility(View.GONE);
            viewHolder.subtitleView.setVisibility(View.GONE);

            AbsListView.LayoutParams params = (AbsListView.LayoutParams) viewHolder.rowLayout.getLayoutParams();
            if(params != null) {
                params.height = minRowHeight;
                viewHolder.rowLayout.setLayoutParams(params);
            }
        }
        else if(item.equals(helpLabel)) {
            viewHolder.avatarView.setVisibility(View.GONE);
            viewHolder.rowLayout.setMinimumHeight(minItemHeight);
            viewHolder.rowLayout.setBackgroundResource(R.drawable.menu_row_background);
            viewHolder.titleView.setTextColor(textColors);
            viewHolder.iconView.setBackgroundResource(0);
            viewHolder.titleView.setContentDescription(helpDescription);
            viewHolder.iconView.setLayoutParams(smallIconLayoutParams);
            viewHolder.iconView.setVisibility(View.VISIBLE);
            viewHolder.progressView.setVisibility(View.GONE);
            viewHolder.titleView.setText(helpLabel);
            viewHolder.titleView.setVisibility(View.VISIBLE);
            viewHolder.iconView.setImageResource(R.drawable.ic_menu_help);
            viewHolder.dividerView.setVisibility(View.GONE);
            viewHolder.subtitleView.setVisibility(View.GONE);

            AbsListView.LayoutParams params = (AbsListView.LayoutParams) viewHolder.rowLayout.getLayoutParams();
            if(params != null) {
                params.height = minRowHeight;
                viewHolder.rowLayout.setLayoutParams(params);
            }
        }
        else if(item.equals(settingsLabel)) {
            viewHolder.avatarView.setVisibility(View.GONE);
            viewHolder.rowLayout.setMinimumHeight(minItemHeight);
            viewHolder.rowLayout.setBackgroundResource(R.drawable.menu_row_background);
            viewHolder.titleView.setTextColor(textColors);
            viewHolder.titleView.setVisibility(View.VISIBLE);
            viewHolder.titleView.setContentDescription(settingsDescription);
            viewHolder.iconView.setLayoutParams(iconLayoutParams);
            viewHolder.iconView.setBackgroundResource(0);
            viewHolder.iconView.setVisibility(View.VISIBLE);
            viewHolder.progressView.setVisibility(View.GONE);
            viewHolder.titleView.setText(settingsLabel);
            viewHolder.iconView.setImageResource(R.drawable.ic_menu_settings);
            viewHolder.dividerView.setVisibility(View.GONE);
            viewHolder.subtitleView.setVisibility(View.GONE);

            AbsListView.LayoutParams params = (AbsListView.LayoutParams) viewHolder.rowLayout.getLayoutParams();
            if(params != null) {
                params.height = minRowHeight;
                viewHolder.rowLayout.setLayoutParams(params);
            }
        }
        else if(item.equals(aboutLabel)) {
            viewHolder.avatarView.setVisibility(View.GONE);
            viewHolder.rowLayout.setMinimumHeight(minItemHeight);
            viewHolder.rowLayout.setBackgroundResource(R.drawable.menu_row_background);
            viewHolder.titleView.setTextColor(textColors);
            viewHolder.titleView.setVisibility(View.VISIBLE);
            viewHolder.iconView.setBackgroundResource(0);
            viewHolder.titleView.setContentDescription(aboutDescription);
            viewHolder.iconView.setLayoutParams(smallIconLayoutParams);
            viewHolder.iconView.setVisibility(View.VISIBLE);
            viewHolder.progressView.setVisibility(View.GONE);
            viewHolder.titleView.setText(aboutLabel);
            viewHolder.titleView.setVisibility(View.VISIBLE);
            viewHolder.iconView.setImageResource(R.drawable.ic_menu_about);
            viewHolder.dividerView.setVisibility(View.GONE);
            viewHolder.subtitleView.setVisibility(View.GONE);

            AbsListView.LayoutParams params = (AbsListView.LayoutParams) viewHolder.rowLayout.getLayoutParams();
            if(params != null) {
                params.height = minRowHeight;
                viewHolder.rowLayout.setLayoutParams(params);
            }
        }
        else if(item.equals(avatarRowLabel)) {
            viewHolder.avatarView.setVisibility(View.VISIBLE);
            viewHolder.avatarView.setLayoutParams(avatarLayoutParams);
            viewHolder.titleView.setContentDescription(avatarDescription);
            viewHolder.rowLayout.setMinimumHeight(minItemHeight);
            // With menu_plain_avatar_row the row looks like an ordinary row. Otherwise it uses the
            // menu_avatar_text color and the separator background.
            if(appContext.getResources().getBoolean(R.bool.menu_plain_avatar_row) == true) {
                viewHolder.titleView.setTextColor(textColors);
                viewHolder.rowLayout.setBackgroundResource(R.drawable.menu_row_background);
            } else {
                viewHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.menu_avatar_text));
                viewHolder.rowLayout.setBackgroundResource(R.drawable.menu_separator_background);
            }
            viewHolder.titleView.setVisibility(View.VISIBLE);
            viewHolder.iconView.setLayoutParams(avatarLayoutParams);
            viewHolder.iconView.setVisibility(View.INVISIBLE);
            viewHolder.titleView.setText(userLabel);
            viewHolder.iconView.setBackgroundResource(R.drawable.menu_avatar_placeholder);
            viewHolder.dividerView.setVisibility(View.GONE);
            viewHolder.subtitleView.setVisibility(View.GONE);
            viewHolder.progressView.bringToFront();
            viewHolder.progressView.setVisibility(View.VISIBLE);

            final ViewHolder holder = viewHolder;
            // On success the bitmap replaces the spinner, avatarUrl is saved through
            // AppPreferences, and a PNG copy goes to app storage. onBitmapFailed does nothing, so
            // on failure the spinner stays visible.
            Target target = new Target() {
                @Override public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                    holder.avatarView.setImageBitmap(bitmap);
                    holder.avatarView.setVisibility(View.VISIBLE);
                    holder.iconView.setVisibility(View.INVISIBLE);
                    holder.progressView.setVisibility(View.GONE);

                    AppPreferences.setUserPhoto(appContext, avatarUrl);

                    // Keep a local copy of the loaded avatar
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument of 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                    byte[] bArray = bos.toByteArray();
                    FileOutputStream imageOutFile = null;
                    try {
                        // MODE_PRIVATE creates or overwrites the file, so each successful load
                        // replaces the previous copy. Write errors are only printed and do not
                        // affect the displayed row.
                        imageOutFile = appContext.openFileOutput("UserAvatar.png", Context.MODE_PRIVATE);
                        imageOutFile.write(bArray);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    } finally {
                        if (imageOutFile != null) {
                            try {
                                imageOutFile.close();
                            } catch (IOException e2) {
                                e2.printStackTrace();
                            }
                        }
                    }
                }
                @Override public void onBitmapFailed(Drawable errorDrawable) { }
                @Override public void onPrepareLoad(Drawable placeHolderDrawable) { }
            };
            // Stored on the holder before load is called, so the Target stays reachable for the
            // whole request.
            holder.imageTarget = target;
            Picasso.with(getContext()).load(avatarUrl).into(target);

            AbsListView.LayoutParams params = (AbsListView.LayoutParams) viewHolder.rowLayout.getLayoutParams();
            if(params != null) {
                params.height = minRowHeight;
                viewHolder.rowLayout.setLayoutParams(params);
            }
        }
        else if(item.equals(sectionHeaderLabel)) {
            // Section header row: standard icon size with its own drawable.
            viewHolder.rowLayout.setMinimumHeight(minItemHeight);
            viewHolder.rowLayout.setBackgroundResource(R.drawable.menu_row_background);
            viewHolder.titleView.setTextColor(textColors);
            viewHolder.avatarView.setVisibility(View.GONE);
            viewHolder.iconView.setLayoutParams(iconLayoutParams);
            viewHolder.iconView.setBackgroundResource(0);
            viewHolder.iconView.setVisibility(View.VISIBLE);
            viewHolder.iconView.setImageResource(R.drawable.ic_menu_section);
            viewHolder.progressView.setVisibility(View.GONE);
            viewHolder.titleView.setText(sectionHeaderLabel);
            viewHolder.titleView.setVisibility(View.VISIBLE);
            viewHolder.dividerView.setVisibility(View.GONE);
            viewHolder.subtitleView.setVisibility(View.GONE);

            AbsListView.LayoutParams params = (AbsListView.LayoutParams) viewHolder.rowLayout.getLayoutParams();
            if(params != null) {
                params.height = minRowHeight;
                viewHolder.rowLayout.setLayoutParams(params);
            }
        }
        else if(item.equals(primaryLabel) && !primaryLabel.equals("")) {
            viewHolder.rowLayout.setMinimumHeight(minItemHeight);
            viewHolder.rowLayout.setBackgroundResource(R.drawable.menu_row_background);
            viewHolder.titleView.setTextColor(textColors);
            viewHolder.avatarView.setVisibility(View.GONE);
            // The icon stays INVISIBLE, keeping its space, while the spinner shows until the
            // remote image arrives.
            viewHolder.iconView.setVisibility(View.INVISIBLE);
            viewHolder.progressView.setVisibility(View.VISIBLE);
            viewHolder.iconView.setLayoutParams(iconLayoutParams);
            viewHolder.titleView.setText(primaryLabel);
            viewHolder.titleView.setVisibility(View.VISIBLE);
            viewHolder.dividerView.setVisibility(View.GONE);
            viewHolder.subtitleView.setVisibility(View.GONE);

            AbsListView.LayoutParams params = (AbsListView.LayoutParams) viewHolder.rowLayout.getLayoutParams();
            if(params != null) {
                params.height = minRowHeight;
                viewHolder.rowLayout.setLayoutParams(params);
            }

            // bringToFront draws the spinner above the icon in the RelativeLayout while loading.
            final ViewHolder holder = viewHolder;
            viewHolder.progressView.bringToFront();
            viewHolder.progressView.setVisibility(View.VISIBLE);
            // On success the bitmap becomes the icon itself and the spinner is hidden. A failed
            // load changes nothing, so the spinner keeps spinning.
            Target target = new Target() {
                @Override public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                    holder.avatarView.setVisibility(View.GONE);
                    holder.iconView.setVisibility(View.VISIBLE);
                    holder.iconView.setImageBitmap(bitmap);
                    holder.progressView.setVisibility(View.GONE);
                }
                @Override public void onBitmapFailed(Drawable errorDrawable) { }
                @Override public void onPrepareLoad(Drawable placeHolderDrawable) { }
            };
            holder.imageTarget = target;
            // The URL is WebClient.URL_CONTEST followed directly by contestId. Example: contestId
            // "42" appends "42". With the default "", only the prefix is requested.
            Picasso.with(getContext()).load(WebClient.URL_CONTEST + contestId).into(target);
        }
        else if(item.equals(secondaryLabel)) {
            viewHolder.rowLayout.setMinimumHeight(minItemHeight);
            viewHolder.rowLayout.setBackgroundResource(R.drawable.menu_row_background);
            viewHolder.titleView.setTextColor(textColors);
            viewHolder.avatarView.setVisibility(View.GONE);
            viewHolder.iconView.setLayoutParams(iconLayoutParams);
            viewHolder.iconView.setBackgroundResource(0);
            viewHolder.iconView.setVisibility(View.VISIBLE);
            viewHolder.iconView.setImageResource(R.drawable.ic_menu_secondary);
            viewHolder.progressView.setVisibility(View.GONE);
            viewHolder.titleView.setText(secondaryLabel);
            viewHolder.titleView.setVisibility(View.VISIBLE);

            // Divider and subtitle are shown only on this row, and only when showSubtitle is set.
            if(showSubtitle == true)
            {
                viewHolder.dividerView.setVisibility(View.VISIBLE);
                viewHolder.subtitleView.setText(subtitleText);
                viewHolder.subtitleView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.dividerView.setVisibility(View.GONE);
                viewHolder.subtitleView.setVisibility(View.GONE);
            }

            AbsListView.LayoutParams params = (AbsListView.LayoutParams) viewHolder.rowLayout.getLayoutParams();
            if(params != null) {
                params.height = minRowHeight;
                viewHolder.rowLayout.setLayoutParams(params);
            }
        }
        else if(item.equals(footerLabel)) {
            viewHolder.avatarView.setVisibility(View.GONE);
            viewHolder.rowLayout.setMinimumHeight(minItemHeight);
            viewHolder.rowLayout.setBackgroundResource(R.drawable.menu_row_background);
            viewHolder.titleView.setTextColor(textColors);
            viewHolder.titleView.setVisibility(View.VISIBLE);
            viewHolder.iconView.setBackgroundResource(0);
            viewHolder.iconView.setLayoutParams(smallIconLayoutParams);
            viewHolder.iconView.setVisibility(View.VISIBLE);
            viewHolder.progressView.setVisibility(View.GONE);
            viewHolder.titleView.setText(footerLabel);
            viewHolder.titleView.setVisibility(View.VISIBLE);
            viewHolder.iconView.setImageResource(R.drawable.ic_menu_footer);
            viewHolder.dividerView.setVisibility(View.GONE);
            viewHolder.subtitleView.setVisibility(View.GONE);

            AbsListView.LayoutParams params = (AbsListView.LayoutParams) viewHolder.rowLayout.getLayoutParams();
            if(params != null) {
                params.height = minRowHeight;
                viewHolder.rowLayout.setLayoutParams(params);
            }
        }
        // The same view instance is returned whether it was inflated here or recycled. Its holder
        // stays in the tag for the next rebind.
        return convertView;
    }
}
