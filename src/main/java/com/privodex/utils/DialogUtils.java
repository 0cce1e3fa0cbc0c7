package com.privodex.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;

import com.privodex.activities.RateNoActivity;
import com.privodex.model.Session;

import unnamed.R;

/**
 * The app rating prompt. It first asks whether the user likes the app: "yes" offers to rate it in
 * the store (rate now, later, don't ask again), "no" offers the feedback form (RateNoActivity). The
 * prompt is asked at most once per process once answered; "rate now" and "don't ask again" stop it
 * for good (AppPreferences.setDontShowAgain), and so does a feedback message once sent.
 */
public class DialogUtils {

    /** Set once the prompt has been put on screen. */
    public static boolean promptShown = false;
    /** Set when the user chose to give feedback, so the prompt is not brought back on return. */
    public static boolean rateNoSelected = false;

    /** Set when the user answered (or dismissed) the prompt in this process. */
    private static boolean answered = false;
    private static Dialog ratingDialog;

    /**
     * Shows the prompt on the given screen unless it is already showing, was answered in this
     * process, or was declined for good.
     */
    public static void startRatingFlow(final Context context, final Session session) {
        if (answered || rateNoSelected || AppPreferences.getDontShowAgain(context)) {
            return;
        }
        if (ratingDialog != null && ratingDialog.isShowing()) {
            return;
        }
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rating);
        dialog.setCancelable(true);
        // Backing out of the prompt counts as "later".
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                answered = true;
            }
        });

        final View likeStep = dialog.findViewById(R.id.rating_step_like);
        final View storeStep = dialog.findViewById(R.id.rating_step_store);
        final View feedbackStep = dialog.findViewById(R.id.rating_step_feedback);

        dialog.findViewById(R.id.rating_like_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                likeStep.setVisibility(View.GONE);
                storeStep.setVisibility(View.VISIBLE);
            }
        });
        dialog.findViewById(R.id.rating_like_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                likeStep.setVisibility(View.GONE);
                feedbackStep.setVisibility(View.VISIBLE);
            }
        });

        dialog.findViewById(R.id.rating_store_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(dialog);
                AppPreferences.setDontShowAgain(context, true);
                openStorePage(context);
            }
        });
        dialog.findViewById(R.id.rating_store_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(dialog);
            }
        });
        dialog.findViewById(R.id.rating_store_never).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(dialog);
                AppPreferences.setDontShowAgain(context, true);
            }
        });

        dialog.findViewById(R.id.rating_feedback_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(dialog);
                rateNoSelected = true;
                Intent intent = new Intent(context, RateNoActivity.class);
                intent.putExtra("extra_session", session);
                intent.putExtra("extra_country", session.getSelectedCountry());
                context.startActivity(intent);
            }
        });
        dialog.findViewById(R.id.rating_feedback_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(dialog);
            }
        });

        ratingDialog = dialog;
        dialog.show();
        promptShown = true;
    }

    /**
     * Closes the prompt without counting it as answered, e.g. when its screen goes to the
     * background; startRatingFlow brings it back.
     */
    public static void dismissDialogs() {
        if (ratingDialog != null) {
            if (ratingDialog.isShowing()) {
                ratingDialog.dismiss();
            }
            ratingDialog = null;
        }
    }

    private static void finish(Dialog dialog) {
        answered = true;
        dialog.dismiss();
        if (ratingDialog == dialog) {
            ratingDialog = null;
        }
    }

    /** The app's page in the store app, or on the store's web site when no store app is there. */
    private static void openStorePage(Context context) {
        String packageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
