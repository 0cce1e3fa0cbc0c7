/*
 * Builds entrance and exit animations for a RelativeLayout's children through one lazily created
 * shared instance. Each call combines a 250 ms fade with a 150 ms vertical slide in one
 * AnimationSet, installs it as the layout's layout animation with a per-child stagger, and returns
 * the set.
 */
package unnamed;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

public class LayoutAnimations {

    private static LayoutAnimations instance = null;

    private LayoutAnimations() {
            /* Exists only to defeat instantiation. */
    }

    /**
     * The instance is created on the first call and reused afterwards; no per-call state is kept,
     * so all callers share it.
     */
    public static LayoutAnimations getInstance() {
        if (instance == null) {
            instance = new LayoutAnimations();
        }
        return instance;
    }

    public AnimationSet showLayoutAnimation(RelativeLayout theLayout) {
        AnimationSet set = new AnimationSet(true);

        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(250);
        set.addAnimation(animation);

        // Moves each child from one of its own heights below its final spot up to it; the x
        // offsets stay zero.
        animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(150);
        set.addAnimation(animation);

        // 0.25 is a fraction of the set's duration, its longest child at 250 ms, so each child
        // starts about 62.5 ms after the previous one.
        LayoutAnimationController controller =
                new LayoutAnimationController(set, 0.25f);
        theLayout.setLayoutAnimation(controller);

        return set;
    }

    public AnimationSet hideLayoutAnimation(RelativeLayout theLayout) {
        AnimationSet set = new AnimationSet(true);

        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(250);
        set.addAnimation(animation);

        // This mirrors the show slide: it moves each child from its resting spot down by one of
        // its own heights.
        animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        animation.setDuration(150);
        set.addAnimation(animation);

        LayoutAnimationController controller =
                new LayoutAnimationController(set, 0.25f);
        theLayout.setLayoutAnimation(controller);
        return set;
    }
}
