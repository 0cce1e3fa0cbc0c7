/*
 * Shows a timed loading sequence over a ListFragment and tears it down. showLoader hides the list,
 * reveals the loading drawer and starts a chain of posted runnables. The chain starts the frame
 * animation, shows a first and then a second message 2.5 s apart, and after a further 7.5 s stops
 * the animation and swaps to the final panel with its retry button. Each runnable is recorded in
 * pendingCallbacks with the view it was posted on, so hideLoader can remove whatever has not run
 * yet before hiding the drawer.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privodex.utils.Pair;

import java.util.ArrayList;

public class ListLoadingAnimator {
    /**
     * Set by the posted runnables from the image background. It stays null until the first
     * runnable runs, which is why hideLoader checks it before stopping.
     */
    AnimationDrawable animation;
    /**
     * Loaded from string resources in showLoader and read later by the delayed runnables.
     */
    String firstMessage, secondMessage;
    private ListLoadingAnimator() {}
    private static ListLoadingAnimator instance = null;

    /**
     * List of pending callbacks that should be removed when canceling the animation.
     */
    ArrayList<Pair<Runnable, View>> pendingCallbacks = new ArrayList<>();

    public static ListLoadingAnimator getInstance() {
        if (instance == null) {
            instance = new ListLoadingAnimator();
        }
        return instance;
    }
    /**
     * Both branches call setListShown(true). An exception then leaves the list view gone instead
     * of visible. from is only logged.
     */
    public void hideLoader(Activity act, ListFragment sherlockFragment, boolean exception, String from) {
        Log.v("LOADER CANCEL", from);

        if (exception) {
            sherlockFragment.setListShown(true);
            sherlockFragment.getListView().setVisibility(View.GONE);
        } else {
            sherlockFragment.setListShown(true);
            sherlockFragment.getListView().setVisibility(View.VISIBLE);
        }
        if (animation != null) {
            animation.stop();
        }
        // Removes every runnable still queued on its view so no step of the chain fires after the
        // loader is hidden. Entries are added on each post and cleared only here.
        for (Pair<Runnable, View> pair : this.pendingCallbacks) {
            pair.getSecond().removeCallbacks(pair.getFirst());
        }
        this.pendingCallbacks.clear();
        RelativeLayout loadingDrawer = (RelativeLayout) act.findViewById(R.id.loading_drawer);
        loadingDrawer.setVisibility(View.GONE);
    }
    /**
     * The list is hidden while the loading drawer is shown. Messages and fonts are set up before
     * the chain starts so the runnables find them ready.
     */
    public void showLoader(final Activity act, final ListFragment sherlockFragment, Typeface font, String from) {
        Log.v("LOADER ANIMATION", from);

        sherlockFragment.setListShown(true);
        sherlockFragment.getListView().setVisibility(View.GONE);
        firstMessage = act.getString(R.string.loading_first_message);
        secondMessage = act.getString(R.string.loading_second_message);

        RelativeLayout loadingDrawer = (RelativeLayout) act.findViewById(R.id.loading_drawer);
        loadingDrawer.setVisibility(View.VISIBLE);

        final ImageView img = (ImageView) loadingDrawer.findViewById(R.id.loading_image);
        final TextView text_animations = (TextView) loadingDrawer.findViewById(R.id.text_animations);
        text_animations.setTypeface(font);
        text_animations.setVisibility(View.INVISIBLE);

        final LinearLayout firstTextOption = (LinearLayout) loadingDrawer.findViewById(R.id.first_text_option);
        final LinearLayout finalTextOption = (LinearLayout) loadingDrawer.findViewById(R.id.final_text_option);

        final TextView textOption1 = (TextView) loadingDrawer.findViewById(R.id.text_option1);
        final TextView textOption2 = (TextView) loadingDrawer.findViewById(R.id.text_option2);

        textOption1.setTypeface(font);
        textOption2.setTypeface(font);

        Button retry = (Button) loadingDrawer.findViewById(R.id.retry);
        // Restarts the whole chain from the first step, hiding the message text again first.
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                text_animations.setVisibility(View.INVISIBLE);
                startAnimation(img, text_animations, firstTextOption, finalTextOption);
            }
        });

        retry.setTypeface(font);
        startAnimation(img, text_animations, firstTextOption, finalTextOption);
    }
    /**
     * Puts the first text option back in view and the final one away, so a retry starts from the
     * same state as the first run.
     */
    private void startAnimation(final ImageView img, final TextView text_animations, final LinearLayout firstTextOption, final LinearLayout finalTextOption) {
        firstTextOption.setVisibility(View.VISIBLE);
        finalTextOption.setVisibility(View.GONE);

        img.setBackgroundResource(R.drawable.loading_animation);
        final Runnable showAnimationRunnable = new Runnable() {
            @Override
            public void run() {
                animation = (AnimationDrawable) img.getBackground();
                animation.start();
                showFirstMessage(img, text_animations, firstTextOption, finalTextOption);
            }
        };
        pendingCallbacks.add(new Pair<>(showAnimationRunnable, (View)img));
        // Posting defers the start until the image's queue runs it, after the animation background
        // set above. It then reads that background back as an AnimationDrawable.
        img.post(showAnimationRunnable);
    }
    private void showFirstMessage(final ImageView img, final TextView text_animations, final LinearLayout firstTextOption, final LinearLayout finalTextOption) {
        final Runnable showFirstMessageRunnable = new Runnable() {
            @Override
            public void run() {
                text_animations.setText(firstMessage);
                text_animations.setVisibility(View.VISIBLE);
                showSecondMessage(img, text_animations, firstTextOption, finalTextOption);
            }
        };
        pendingCallbacks.add(new Pair<>(showFirstMessageRunnable, (View) text_animations));
        // Each step schedules the next, so the first message appears 2500 ms after the animation
        // starts and the second 2500 ms after that.
        text_animations.postDelayed(showFirstMessageRunnable, 2500);
    }
    private void showSecondMessage(final ImageView img, final TextView text_animations, final LinearLayout firstTextOption, final LinearLayout finalTextOption) {
        final Runnable showSecondMessageRunnable = new Runnable() {
            @Override
            public void run() {
                text_animations.setText(secondMessage);
                finishAnimation(img, firstTextOption, finalTextOption);
            }
        };
        pendingCallbacks.add(new Pair<Runnable, View>(showSecondMessageRunnable, (View)text_animations));
        text_animations.postDelayed(showSecondMessageRunnable, 2500);
    }
    private void finishAnimation(final ImageView img, final LinearLayout firstTextOption, final LinearLayout finalTextOption) {
        final Runnable showFinalMessageRunnable = new Runnable() {
            @Override
            public void run() {
                animation = (AnimationDrawable) img.getBackground();
                animation.stop();

                firstTextOption.setVisibility(View.GONE);
                finalTextOption.setVisibility(View.VISIBLE);
            }
        };
        pendingCallbacks.add(new Pair<Runnable, View>(showFinalMessageRunnable, (View)firstTextOption));
        // The final panel appears 7500 ms after the second message, about 12.5 s after the
        // animation started.
        firstTextOption.postDelayed(showFinalMessageRunnable, 7500);
    }
}
