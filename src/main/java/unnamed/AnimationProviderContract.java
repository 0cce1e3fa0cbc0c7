package unnamed;

import android.view.View;

/**
 * Makes the animators used by the providers: one backed by frame callbacks on the target view
 * (AnimationProvider), one backed by the framework ValueAnimator (HoneycombAnimatorProvider).
 */
interface AnimationProviderContract {

    /** A new animator whose fraction runs from 0 to 1 over its duration. */
    Animator2 createAnimator();

    /** Gives the view's property animations the default interpolator of this provider. */
    void applyInterpolator(View view);
}
