/*
 * Fills two TextViews with a results header: one gets a spannable built by SpannableBuilder from
 * nine string segments, the other gets the int rests as text. bindDeliveryLabels picks the
 * location source from AppPreferences in a fixed order (saved address, entered street, area). It
 * hands off to bindFallbackLabels when no mode flag is set or the address tag is "OddCity". Both
 * methods cast the Context to HomeActivity and read its session, autoSelectCity,
 * filterConfiguration and typefaceSpan, so they need that activity with those fields already set.
 * When autoSelectCity is true the header follows the session's delivery type; otherwise a test on
 * the promotion name and filter configuration picks the header.
 */
package unnamed;

import android.content.Context;
import android.text.SpannableString;
import android.widget.TextView;

import com.privodex.activities.HomeActivity;
import com.privodex.customtypeface.SpannableBuilder;
import com.privodex.model.Restaurant;
import com.privodex.utils.AppPreferences;

import java.util.Locale;

/**
 * Holds only static helpers and keeps no state of its own. Every value it shows comes from the
 * arguments, AppPreferences or the HomeActivity fields reached through the Context, and every
 * build call passes the activity's typefaceSpan as the last argument.
 */
public class DeliveryLabels {

    /**
     * Sets tvSearchAddress and tvCountRests for the current search mode. The AppPreferences checks
     * run in order and the first true one wins, so if both the saved-address and street flags were
     * set, the saved home address is used. promotionName is read only when autoSelectCity is
     * false, but there equals is called on it directly, so it must not be null then. Every path
     * reaches a cast to HomeActivity, so any other Context throws ClassCastException.
     */
    public static void bindDeliveryLabels(Context context,
                                          TextView tvSearchAddress,
                                          TextView tvCountRests,
                                          String promotionName,
                                          int rests) {
        // Saved-address mode: the header is built from the session's home address.
        if (AppPreferences.isSearchRestosForMyAddresses(context)) {
            // The tag is null-checked before equals, so an untagged address does not throw. A tag
            // of exactly "OddCity" (the comparison is case-sensitive) shows the no-address labels
            // instead of a street. This check comes before autoSelectCity, so it applies in both
            // header styles.
            if (((HomeActivity) context).session.getHomeAddress().getTag() != null &&
                    ((HomeActivity) context).session.getHomeAddress().getTag().equals("OddCity")) {
                bindFallbackLabels(context, tvSearchAddress, tvCountRests, promotionName, rests);
            } else {
                // The door number may be null here; it is only replaced after the street line
                // below has run.
                String door = ((HomeActivity) context).session.getHomeAddress().getDoorNumber();
                // Upper-cases the first character of the street with the default locale and keeps
                // the rest unchanged, so "main st" becomes "Main st". An empty street makes
                // substring(0, 1) throw StringIndexOutOfBoundsException, and a null street throws
                // NullPointerException, before any label is set.
                String street = ((HomeActivity) context).session.getHomeAddress().getStreet().substring(0, 1).toUpperCase(Locale.getDefault()) + ((HomeActivity) context).session.getHomeAddress().getStreet().substring(1, ((HomeActivity) context).session.getHomeAddress().getStreet().length());
                // Without this, street + " " + door would print the word "null". With it, "Main
                // st" and a null door give "Main st " with a trailing space.
                if (door == null) door = "";

                // With autoSelectCity the header depends only on the delivery type, and
                // promotionName and filterConfiguration are not read.
                if (((HomeActivity) context).autoSelectCity) {
                    // DELIVERY and the last case both show addressPrefix followed by street and
                    // door, and differ only in title (deliveryResultsTitle versus
                    // allDeliveryTypesTitle). PICK_UP shows pickUpLabel and a single space instead
                    // of the address. The enum is compared with ==, so any other value, null
                    // included, takes the last branch. Each title ends with "\n", which puts it on
                    // its own line above the prefix and address.
                    tvSearchAddress.setText(
                        ((HomeActivity) context).session.getHomeResultsDeliveryType() == Restaurant.DeliveryType.DELIVERY ?
                            SpannableBuilder.buildNineSegmentSpannable(context,
                                    context.getString(R.string.deliveryResultsTitle) + "\n", "", "",
                                    context.getString(R.string.addressPrefix) + " ", street + " " + door, "", "", "", "",
                                    ((HomeActivity) context).typefaceSpan)
                        :
                        (((HomeActivity) context).session.getHomeResultsDeliveryType() == Restaurant.DeliveryType.PICK_UP ?
                            SpannableBuilder.buildNineSegmentSpannable(context,
                                    context.getString(R.string.pickUpResultsTitle) + "\n", "", "",
                                    context.getString(R.string.pickUpLabel) + " ", " ", "", "", "", "",
                                    ((HomeActivity) context).typefaceSpan)
                        :
                            SpannableBuilder.buildNineSegmentSpannable(context,
                                    context.getString(R.string.allDeliveryTypesTitle) + "\n", "", "",
                                    context.getString(R.string.addressPrefix) + " ", street + " " + door, "", "", "", "",
                                    ((HomeActivity) context).typefaceSpan)
                        )
                    );
                    // Concatenating with "" turns the int into a String. Passing the int alone to
                    // setText would look it up as a string resource id instead of showing a count
                    // such as 12.
                    tvCountRests.setText("" + rests);
                } else {

                    // Promotion test. Here P means promotionName differs from both
                    // defaultPromotion and "", D means isDiscount(), and M means getPmfr() !=
                    // null. When P holds, the first four branches cover all four D/M combinations.
                    // When P is false, the later tests (where && binds tighter than ||) reduce in
                    // turn to !D||!M, !D||M and D||!M. filterConfiguration is dereferenced on
                    // every path, so it must not be null. In this saved-address mode every branch
                    // passes the same title, prefix and street-plus-door arguments.
                    tvSearchAddress.setText(
                            (!promotionName.equals(context.getResources().getString(R.string.defaultPromotion)) && !promotionName.equals("") &&
                                    ((HomeActivity) context).filterConfiguration.isDiscount() &&
                                    ((HomeActivity) context).filterConfiguration.getPmfr() != null) ?
                                    SpannableBuilder.buildNineSegmentSpannable(context,
                                            context.getString(R.string.deliveryResultsTitle) + "\n", "", "",
                                            context.getString(R.string.addressPrefix) + " ", street + " " + door, "", "", "", "",
                                            ((HomeActivity) context).typefaceSpan)

                                    : (!promotionName.equals(context.getResources().getString(R.string.defaultPromotion)) && !promotionName.equals("") &&
                                    ((HomeActivity) context).filterConfiguration.isDiscount() &&
                                    ((HomeActivity) context).filterConfiguration.getPmfr() == null) ?
                                    SpannableBuilder.buildNineSegmentSpannable(context,
                                            context.getString(R.string.deliveryResultsTitle) + "\n", "", "",
                                            context.getString(R.string.addressPrefix) + " ", street + " " + door, "", "", "", "",
                                            ((HomeActivity) context).typefaceSpan)

                                    : (!promotionName.equals(context.getResources().getString(R.string.defaultPromotion)) && !promotionName.equals("") &&
                                    !((HomeActivity) context).filterConfiguration.isDiscount() &&
                                    ((HomeActivity) context).filterConfiguration.getPmfr() != null) ?
                                    SpannableBuilder.buildNineSegmentSpannable(context,
                                            context.getString(R.string.deliveryResultsTitle) + "\n", "", "",
                                            context.getString(R.string.addressPrefix) + " ", street + " " + door, "", "", "", "",
                                            ((HomeActivity) context).typefaceSpan)

                                    : (!promotionName.equals(context.getResources().getString(R.string.defaultPromotion)) && !promotionName.equals("") &&
                                    !((HomeActivity) context).filterConfiguration.isDiscount() &&
                                            ((HomeActivity) context).filterConfiguration.getPmfr() == null) ?
                                    SpannableBuilder.buildNineSegmentSpannable(context,
                                    context.getString(R.string.deliveryResultsTitle) + "\n", "", "",
                                    context.getString(R.string.addressPrefix) + " ", street + " " + door, "", "", "", "",
                                    ((HomeActivity) context).typefaceSpan)

                                    : ((!promotionName.equals(context.getResources().getString(R.string.defaultPromotion)) && !promotionName.equals("") ||
                                    !((HomeActivity) context).filterConfiguration.isDiscount() ||
                                    ((HomeActivity) context).filterConfiguration.getPmfr() == null)) ?
                                    ((!promotionName.equals(context.getResources().getString(R.string.defaultPromotion)) && !promotionName.equals("") ||
                                    !((HomeActivity) context).filterConfiguration.isDiscount() ||
                                    ((HomeActivity) context).filterConfiguration.getPmfr() != null) ?

                                    ((!promotionName.equals(context.getResources().getString(R.string.defaultPromotion)) && !promotionName.equals("") ||
                                    ((HomeActivity) context).filterConfiguration.isDiscount() ||
                                            ((HomeActivity) context).filterConfiguration.getPmfr() == null) ?
                                    SpannableBuilder.buildNineSegmentSpannable(context,
                                            context.getString(R.string.deliveryResultsTitle) + "\n", "", "",
                                            context.getString(R.string.addressPrefix) + " ", street + " " + door, "", "", "", "",
                                            ((HomeActivity) context).typefaceSpan)

                                    : SpannableBuilder.buildNineSegmentSpannable(context,
                                            context.getString(R.string.deliveryResultsTitle) + "\n", "", "",
                                            context.getString(R.string.addressPrefix) + " ", street + " " + door, "", "", "", "",
                                            ((HomeActivity) context).typefaceSpan))
                                    : SpannableBuilder.buildNineSegmentSpannable(context,
                                            context.getString(R.string.deliveryResultsTitle) + "\n", "", "",
                                            context.getString(R.string.addressPrefix) + " ", street + " " + door, "", "", "", "",
                                    ((HomeActivity) context).typefaceSpan)

                                )
                                : SpannableBuilder.buildNineSegmentSpannable(context,
                                            context.getString(R.string.deliveryResultsTitle) + "\n", "", "",
                                            context.getString(R.string.addressPrefix) + " ", street + " " + door, "", "", "", "",
                                    ((HomeActivity) context).typefaceSpan)

                            );
                    // The count is shown the same way whichever branch built the header.
                    tvCountRests.setText("" + rests);
                }

            }
        } else if (AppPreferences.isSearchRestosForStreet(context)) {
            // Street mode, reached only when the saved-address flag is false. It uses the street
            // entered in the session, with getNumber() as the door.
            String door = ((HomeActivity) context).session.getEnteredStreet().getNumber();
            // Uses the same first-letter capitalisation as saved-address mode, applied to
            // getName(). It runs before the OddCity check below, so an empty or null name throws
            // even when the fallback would have been chosen.
            String street = ((HomeActivity) context).session.getEnteredStreet().getName().substring(0, 1).toUpperCase(Locale.getDefault()) + ((HomeActivity) context).session.getEnteredStreet().getName().substring(1, ((HomeActivity) context).session.getEnteredStreet().getName().length());
            // Keeps "null" out of the concatenated address, as in saved-address mode.
            if (door == null) door = "";

            // Unlike saved-address mode, autoSelectCity is tested before the OddCity tag. With
            // autoSelectCity on, an OddCity street still shows its name and number.
            if (((HomeActivity) context).autoSelectCity) {
                // Same three-way choice on delivery type as in saved-address mode, with the
                // entered street as the address. PICK_UP again drops the address and shows a
                // single space.
                tvSearchAddress.setText(
                    ((HomeActivity) context).session.getHomeResultsDeliveryType() == Restaurant.DeliveryType.DELIVERY ?
                        SpannableBuilder.buildNineSegmentSpannable(context,
                            context.getString(R.string.deliveryResultsTitle) + "\n", "", "",
                            context.getString(R.string.addressPrefix) + " ", street + " " + door, "", "", "", "",
                            ((HomeActivity) context).typefaceSpan)
            :
                    (((HomeActivity) context).session.getHomeResultsDeliveryType() == Restaurant.DeliveryType.PICK_UP ?
                        SpannableBuilder.buildNineSegmentSpannable(context,
                            context.getString(R.string.pickUpResultsTitle) + "\n", "", "",
                            context.getString(R.string.pickUpLabel) + " ", " ", "", "", "", "",
                            ((HomeActivity) context).typefaceSpan)
            :
                        SpannableBuilder.buildNineSegmentSpannable(context,
                            context.getString(R.string.allDeliveryTypesTitle) + "\n", "", "",
                            context.getString(R.string.addressPrefix) + " ", street + " " + door, "", "", "", "",
                            ((HomeActivity) context).typefaceSpan)
            )
                );
                tvCountRests.setText("" + rests);
            } else {
                // The tag check applies only when autoSelectCity is false; a null tag skips it and
                // keeps the street header.
                if (((HomeActivity) context).session.getEnteredStreet().getTag() != null &&
                        ((HomeActivity) context).session.getEnteredStreet().getTag().equals("OddCity")) {
                    bindFallbackLabels(context, tvSearchAddress, tvCountRests, promotionName, rests);
                } else {
                    // Same P/D/M cascade as in saved-address mode. Its one different outcome is
                    // the innermost else, reached when P is false, D is false and M is true: for
                    // example, promotionName equal to defaultPromotion, isDiscount() false and a
                    // non-null getPmfr(). There, prefix, street and door go together into the
                    // fourth segment and the fifth is empty, instead of the prefix in the fourth
                    // and the address in the fifth.
                    tvSearchAddress.setText(
                            (!promotionName.equals(context.getResources().getString(R.string.defaultPromotion)) && !promotionName.equals("") &&
                                    ((HomeActivity) context).filterConfiguration.isDiscount() &&
                                    ((HomeActivity) context).filterConfiguration.getPmfr() != null) ?
                                    SpannableBuilder.buildNineSegmentSpannable(context,
                                            context.getString(R.string.deliveryResultsTitle) + "\n", "", "",
                                            context.getString(R.string.addressPrefix) + " ", street + " " + door, "", "", "", "",
                                            ((HomeActivity) context).typefaceSpan)


                                    : (!promotionName.equals(context.getResources().getString(R.string.defaultPromotion)) && !promotionName.equals("") &&
                                    ((HomeActivity) context).filterConfiguration.isDiscount() &&
                                    ((HomeActivity) context).filterConfiguration.getPmfr() == null) ?
                                    SpannableBuilder.buildNineSegmentSpannable(context,
                                            context.getString(R.string.deliveryResultsTitle) + "\n", "", "",
                                            context.getString(R.string.addressPrefix) + " ", street + " " + door, "", "", "", "",
                                            ((HomeActivity) context).typefaceSpan)

                                    : (!promotionName.equals(context.getResources().getString(R.string.defaultPromotion)) && !promotionName.equals("") &&
                                    !((HomeActivity) context).filterConfiguration.isDiscount() &&
                                    ((HomeActivity) context).filterConfiguration.getPmfr() != null) ?
                                    SpannableBuilder.buildNineSegmentSpannable(context,
                                            context.getString(R.string.deliveryResultsTitle) + "\n", "", "",
                                            context.getString(R.string.addressPrefix) + " ", street + " " + door, "", "", "", "",
                                            ((HomeActivity) context).typefaceSpan)

                                    : (!promotionName.equals(context.getResources().getString(R.string.defaultPromotion)) && !promotionName.equals("") &&
                                    !((HomeActivity) context).filterConfiguration.isDiscount() &&
                                            ((HomeActivity) context).filterConfiguration.getPmfr() == null) ?
                                    SpannableBuilder.buildNineSegmentSpannable(context,
                                            context.getString(R.string.deliveryResultsTitle) + "\n", "", "",
                                            context.getString(R.string.addressPrefix) + " ", street + " " + door, "", "", "", "",
                                            ((HomeActivity) context).typefaceSpan)

                                    : ((!promotionName.equals(context.getResources().getString(R.string.defaultPromotion)) && !promotionName.equals("") ||
                                    !((HomeActivity) context).filterConfiguration.isDiscount() ||
                                    ((HomeActivity) context).filterConfiguration.getPmfr() == null)) ?
                                    ((!promotionName.equals(context.getResources().getString(R.string.defaultPromotion)) && !promotionName.equals("") ||
                                    !((HomeActivity) context).filterConfiguration.isDiscount() ||
                                    ((HomeActivity) context).filterConfiguration.getPmfr() != null) ?

                                    ((!promotionName.equals(context.getResources().getString(R.string.defaultPromotion)) && !promotionName.equals("") ||
                                    ((HomeActivity) context).filterConfiguration.isDiscount() ||
                                            ((HomeActivity) context).filterConfiguration.getPmfr() == null) ?
                                    SpannableBuilder.buildNineSegmentSpannable(context,
                                            context.getString(R.string.deliveryResultsTitle) + "\n", "", "",
                                            context.getString(R.string.addressPrefix) + " ", street + " " + door, "", "", "", "",
                                            ((HomeActivity) context).typefaceSpan)

                                    : SpannableBuilder.buildNineSegmentSpannable(context,
                                            context.getString(R.string.deliveryResultsTitle) + "\n", "", "",
                                            context.getString(R.string.addressPrefix) + " " + street + " " + door, "", "", "", "", "",
                                            ((HomeActivity) context).typefaceSpan))
                                    : SpannableBuilder.buildNineSegmentSpannable(context,
                                            context.getString(R.string.deliveryResultsTitle) + "\n", "", "",
                                            context.getString(R.string.addressPrefix) + " ", street + " " + door, "", "", "", "",
                                    ((HomeActivity) context).typefaceSpan)

                                )
                                : SpannableBuilder.buildNineSegmentSpannable(context,
                                            context.getString(R.string.deliveryResultsTitle) + "\n", "", "",
                                            context.getString(R.string.addressPrefix) + " ", street + " " + door, "", "", "", "",
                                    ((HomeActivity) context).typefaceSpan)

                    );
                    // Set after the header, with the same int-to-text concatenation.
                    tvCountRests.setText("" + rests);
                }
            }

        } else if (AppPreferences.isSearchRestosForArea(context)) {
            // Area mode: shows the stored area's name as returned, without capitalisation and with
            // no door number or tag check. A null area from AppPreferences would throw on
            // getName().
            String area = AppPreferences.getVenezuelaArea(context).getName();
            // This mode has no OddCity check, so only autoSelectCity splits it.
            if (((HomeActivity) context).autoSelectCity) {
                // In this header the area gets a trailing space (area + " "), which the non-auto
                // branches below do not add. PICK_UP again shows pickUpLabel and a space with no
                // area.
                tvSearchAddress.setText(
                    ((HomeActivity) context).session.getHomeResultsDeliveryType() == Restaurant.DeliveryType.DELIVERY ?
                        SpannableBuilder.buildNineSegmentSpannable(context,
                            context.getString(R.string.deliveryResultsTitle) + "\n", "", "",
                            context.getString(R.string.addressPrefix) + " ", area + " ", "", "", "", "",
                            ((HomeActivity) context).typefaceSpan)
                :
                    (((HomeActivity) context).session.getHomeResultsDeliveryType() == Restaurant.DeliveryType.PICK_UP ?
                        SpannableBuilder.buildNineSegmentSpannable(context,
                            context.getString(R.string.pickUpResultsTitle) + "\n", "", "",
                            context.getString(R.string.pickUpLabel) + " ", " ", "", "", "", "",
                            ((HomeActivity) context).typefaceSpan)
                :
                        SpannableBuilder.buildNineSegmentSpannable(context,
                            context.getString(R.string.allDeliveryTypesTitle) + "\n", "", "",
                            context.getString(R.string.addressPrefix) + " ", area + " ", "", "", "", "",
                            ((HomeActivity) context).typefaceSpan)
                )

                );
                tvCountRests.setText("" + rests);
            } else {

                // Same P/D/M cascade with the area in place of street and door. The case with P
                // false, D false and M true again merges addressPrefix, a space and the area into
                // the fourth segment and leaves the fifth empty.
                tvSearchAddress.setText(
                        (!promotionName.equals(context.getResources().getString(R.string.defaultPromotion)) && !promotionName.equals("") &&
                                ((HomeActivity) context).filterConfiguration.isDiscount() &&
                                ((HomeActivity) context).filterConfiguration.getPmfr() != null) ?
                                SpannableBuilder.buildNineSegmentSpannable(context,
                                        context.getString(R.string.deliveryResultsTitle) + "\n", "", "",
                                        context.getString(R.string.addressPrefix) + " ", area, "", "", "", "",
                                        ((HomeActivity) context).typefaceSpan)

                                : (!promotionName.equals(context.getResources().getString(R.string.defaultPromotion)) && !promotionName.equals("") &&
                                ((HomeActivity) context).filterConfiguration.isDiscount() &&
                                ((HomeActivity) context).filterConfiguration.getPmfr() == null) ?
                                SpannableBuilder.buildNineSegmentSpannable(context,
                                        context.getString(R.string.deliveryResultsTitle) + "\n", "", "",
                                        context.getString(R.string.addressPrefix) + " ", area, "", "", "", "",
                                        ((HomeActivity) context).typefaceSpan)

                                : (!promotionName.equals(context.getResources().getString(R.string.defaultPromotion)) && !promotionName.equals("") &&
                                !((HomeActivity) context).filterConfiguration.isDiscount() &&
                                ((HomeActivity) context).filterConfiguration.getPmfr() != null) ?
                                SpannableBuilder.buildNineSegmentSpannable(context,
                                        context.getString(R.string.deliveryResultsTitle) + "\n", "", "",
                                        context.getString(R.string.addressPrefix) + " ", area, "", "", "", "",
                                        ((HomeActivity) context).typefaceSpan)

                                : (!promotionName.equals(context.getResources().getString(R.string.defaultPromotion)) && !promotionName.equals("") &&
                                !((HomeActivity) context).filterConfiguration.isDiscount() &&
                                        ((HomeActivity) context).filterConfiguration.getPmfr() == null) ?
                                SpannableBuilder.buildNineSegmentSpannable(context,
                                        context.getString(R.string.deliveryResultsTitle) + "\n", "", "",
                                        context.getString(R.string.addressPrefix) + " ", area, "", "", "", "",
                                        ((HomeActivity) context).typefaceSpan)

                                : ((!promotionName.equals(context.getResources().getString(R.string.defaultPromotion)) && !promotionName.equals("") ||
                                !((HomeActivity) context).filterConfiguration.isDiscount() ||
                                ((HomeActivity) context).filterConfiguration.getPmfr() == null)) ?
                                ((!promotionName.equals(context.getResources().getString(R.string.defaultPromotion)) && !promotionName.equals("") ||
                                !((HomeActivity) context).filterConfiguration.isDiscount() ||
                                ((HomeActivity) context).filterConfiguration.getPmfr() != null) ?

                                ((!promotionName.equals(context.getResources().getString(R.string.defaultPromotion)) && !promotionName.equals("") ||
                                ((HomeActivity) context).filterConfiguration.isDiscount() ||
                                        ((HomeActivity) context).filterConfiguration.getPmfr() == null) ?
                                SpannableBuilder.buildNineSegmentSpannable(context,
                                        context.getString(R.string.deliveryResultsTitle) + "\n", "", "",
                                        context.getString(R.string.addressPrefix) + " ", area, "", "", "", "",
                                        ((HomeActivity) context).typefaceSpan)

                                : SpannableBuilder.buildNineSegmentSpannable(context,
                                        context.getString(R.string.deliveryResultsTitle) + "\n", "", "",
                                        context.getString(R.string.addressPrefix) + " " + area, "", "", "", "", "",
                                        ((HomeActivity) context).typefaceSpan))
                                : SpannableBuilder.buildNineSegmentSpannable(context,
                                        context.getString(R.string.deliveryResultsTitle) + "\n", "", "",
                                        context.getString(R.string.addressPrefix) + " ", area, "", "", "", "",
                                ((HomeActivity) context).typefaceSpan)

                            )
                            : SpannableBuilder.buildNineSegmentSpannable(context,
                                        context.getString(R.string.deliveryResultsTitle) + "\n", "", "",
                                        context.getString(R.string.addressPrefix) + " ", area, "", "", "", "",
                                ((HomeActivity) context).typefaceSpan)

                );
                // The count is shown unchanged, so 0 appears as "0".
                tvCountRests.setText("" + rests);
            }


        } else {
            // No search-mode flag is set, so the header is built without any location text.
            bindFallbackLabels(context,
                    tvSearchAddress,
                    tvCountRests,
                    promotionName,
                    rests);
        }
    }


    /**
     * Builds the header with no location, for OddCity addresses and when no search-mode flag is
     * set. It takes the same arguments and reads the same HomeActivity state as
     * bindDeliveryLabels, and it sets both views itself, so each caller does nothing further in
     * that branch.
     */
    private static void bindFallbackLabels(Context context,
                                    TextView tvSearchAddress,
                                    TextView tvCountRests,
                                    String promotionName,
                                    int rests) {
        // As in the other modes, autoSelectCity means the header follows the session's delivery
        // type, and promotionName is not read.
        if (((HomeActivity) context).autoSelectCity) {
            SpannableString label;
            // DELIVERY pairs deliveryResultsTitle with noAddressLabel in the fourth segment.
            if (((HomeActivity) context).session.getHomeResultsDeliveryType() == Restaurant.DeliveryType.DELIVERY) {
                label = SpannableBuilder.buildNineSegmentSpannable(context,
                        context.getString(R.string.deliveryResultsTitle) + "\n", "", "",
                        context.getString(R.string.noAddressLabel), "", "", "", "", "",
                        ((HomeActivity) context).typefaceSpan);
            } else if (((HomeActivity) context).session.getHomeResultsDeliveryType() == Restaurant.DeliveryType.PICK_UP) {
                // PICK_UP puts pickUpLabel in the fourth segment without the trailing space that
                // the address modes append.
                label = SpannableBuilder.buildNineSegmentSpannable(context,
                        context.getString(R.string.pickUpResultsTitle) + "\n", "", "",
                        context.getString(R.string.pickUpLabel), "", "", "", "", "",
                        ((HomeActivity) context).typefaceSpan);
            } else {
                // Any other value, null included, keeps the delivery title and puts
                // allDeliveryTypesTitle in the fourth segment, where the other branches put
                // noAddressLabel or pickUpLabel.
                label = SpannableBuilder.buildNineSegmentSpannable(context,
                        context.getString(R.string.deliveryResultsTitle) + "\n", "", "",
                        context.getString(R.string.allDeliveryTypesTitle), "", "", "", "", "",
                        ((HomeActivity) context).typefaceSpan);
            }
            // Every branch of the chain above assigns label, which Java requires before this read.
            tvSearchAddress.setText(label);
            tvCountRests.setText("" + rests);
            // the labels are applied a second time below, as before
            tvSearchAddress.setText(label);
            tvCountRests.setText("" + rests);
        } else {
            // Whichever outcome the P/D/M cascade selects, the header is deliveryResultsTitle over
            // noAddressLabel. The tests still call promotionName.equals and read
            // filterConfiguration, so a null promotionName or filterConfiguration throws here.
            tvSearchAddress.setText(
                    (!promotionName.equals(context.getResources().getString(R.string.defaultPromotion)) && !promotionName.equals("") &&
                            ((HomeActivity) context).filterConfiguration.isDiscount() &&
                    ((HomeActivity) context).filterConfiguration.getPmfr() != null) ?
                        SpannableBuilder.buildNineSegmentSpannable(context,
                        context.getString(R.string.deliveryResultsTitle) + "\n", "", "",
                        context.getString(R.string.noAddressLabel), "", "", "", "", "",
                            ((HomeActivity) context).typefaceSpan)

                    : (!promotionName.equals(context.getResources().getString(R.string.defaultPromotion)) && !promotionName.equals("") &&
                            ((HomeActivity) context).filterConfiguration.isDiscount() &&
                            ((HomeActivity) context).filterConfiguration.getPmfr() == null) ?
                        SpannableBuilder.buildNineSegmentSpannable(context,
                        context.getString(R.string.deliveryResultsTitle) + "\n", "", "",
                        context.getString(R.string.noAddressLabel), "", "", "", "", "",
                            ((HomeActivity) context).typefaceSpan)

                    : (!promotionName.equals(context.getResources().getString(R.string.defaultPromotion)) && !promotionName.equals("") &&
                            !((HomeActivity) context).filterConfiguration.isDiscount() &&
                            ((HomeActivity) context).filterConfiguration.getPmfr() != null) ?
                        SpannableBuilder.buildNineSegmentSpannable(context,
                        context.getString(R.string.deliveryResultsTitle) + "\n", "", "",
                        context.getString(R.string.noAddressLabel), "", "", "", "", "",
                            ((HomeActivity) context).typefaceSpan)

                    : (!promotionName.equals(context.getResources().getString(R.string.defaultPromotion)) && !promotionName.equals("") &&
                            !((HomeActivity) context).filterConfiguration.isDiscount() &&
                            ((HomeActivity) context).filterConfiguration.getPmfr() == null) ?
                        SpannableBuilder.buildNineSegmentSpannable(context,
                        context.getString(R.string.deliveryResultsTitle) + "\n", "", "",
                        context.getString(R.string.noAddressLabel), "", "", "", "", "",
                            ((HomeActivity) context).typefaceSpan)

                    : ((!promotionName.equals(context.getResources().getString(R.string.defaultPromotion)) && !promotionName.equals("") ||
                            !((HomeActivity) context).filterConfiguration.isDiscount() ||
                            ((HomeActivity) context).filterConfiguration.getPmfr() == null)) ?
                        ((!promotionName.equals(context.getResources().getString(R.string.defaultPromotion)) && !promotionName.equals("") ||
                        !((HomeActivity) context).filterConfiguration.isDiscount() ||
                        ((HomeActivity) context).filterConfiguration.getPmfr() != null) ?

                        ((!promotionName.equals(context.getResources().getString(R.string.defaultPromotion)) && !promotionName.equals("") ||
                        ((HomeActivity) context).filterConfiguration.isDiscount() ||
                        ((HomeActivity) context).filterConfiguration.getPmfr() == null) ?
                        SpannableBuilder.buildNineSegmentSpannable(context,
                        context.getString(R.string.deliveryResultsTitle) + "\n", "", "",
                        context.getString(R.string.noAddressLabel), "", "", "", "", "",
                            ((HomeActivity) context).typefaceSpan)

                    : SpannableBuilder.buildNineSegmentSpannable(context,
                        context.getString(R.string.deliveryResultsTitle) + "\n", "", "",
                        context.getString(R.string.noAddressLabel), "", "", "", "", "",
                        ((HomeActivity) context).typefaceSpan))
                    : SpannableBuilder.buildNineSegmentSpannable(context,
                        context.getString(R.string.deliveryResultsTitle) + "\n", "", "",
                        context.getString(R.string.noAddressLabel), "", "", "", "", "",
                    ((HomeActivity) context).typefaceSpan)

                    )
                    : SpannableBuilder.buildNineSegmentSpannable(context,
                        context.getString(R.string.deliveryResultsTitle) + "\n", "", "",
                        context.getString(R.string.noAddressLabel), "", "", "", "", "",
                    ((HomeActivity) context).typefaceSpan)

            );
            // The count is set only after the header, as on every other path.
            tvCountRests.setText("" + rests);
        }

    }

}
