/*
 * Adapts the platform android.animation classes to the program's own Animator2 and listener
 * interfaces. createAnimator wraps a ValueAnimator that runs from 0 to 1. Each platform callback
 * is translated so that listeners receive the wrapper rather than the platform animator.
 * applyInterpolator gives a view's property animator the default interpolator of a fresh
 * ValueAnimator, and the provider keeps that interpolator after its first use.
 */
package unnamed;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
class HoneycombAnimatorProvider implements AnimationProviderContract {

    static class AnimatorWrapper implements Animator2 {

        final Animator animator;


        public AnimatorWrapper(Animator animator) {
            this.animator = animator;
        }

        @Override
        public void setTarget(View target) {
            animator.setTarget(target);
        }

        @Override
        public void addListener(final AnimatorListener listener) {
            // Each call registers a new adapter, so adding the same listener twice delivers each
            // callback twice.
            animator.addListener(new ListenerAdapter(listener, this));
        }

        @Override
        public void setDuration(long millis) {
            animator.setDuration(millis);
        }

        @Override
        public void start() {
            animator.start();
        }

        @Override
        public void cancel() {
            animator.cancel();
        }

        @Override
        public void addUpdateListener(final AnimatorUpdateListener listener) {
            // Update listeners are attached only when the wrapped animator is a ValueAnimator; for
            // any other type this call does nothing.
            if(animator instanceof ValueAnimator) {
                ValueAnimator valueAnimator = (ValueAnimator)animator;

                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Passes the wrapper rather than the platform animation, so the listener
                        // can call getAnimatedFraction on the object it receives.
                        listener.onAnimationUpdate(AnimatorWrapper.this);
                    }
                });
            }
        }

        @Override
        public float getAnimatedFraction() {
            // Casts without a type check, so the wrapped animator must be a ValueAnimator, as the
            // one built by createAnimator is; any other type throws ClassCastException.
            ValueAnimator valueAnimator = (ValueAnimator)animator;
            return valueAnimator.getAnimatedFraction();
        }
    }

    static class ListenerAdapter implements Animator.AnimatorListener {

        final AnimatorListener listener;
        /**
         * The wrapper that is handed to the listener in place of the platform Animator on every
         * callback.
         */
        final Animator2 animator;

        public ListenerAdapter(AnimatorListener listener, Animator2 animator) {
            this.listener = listener;
            this.animator = animator;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            listener.onAnimationStart(animator);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            listener.onAnimationEnd(animator);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            listener.onAnimationCancel(animator);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            listener.onAnimationRepeat(animator);
        }
    }

    private TimeInterpolator interpolator;


    @Override
    public Animator2 createAnimator() {
        return new AnimatorWrapper(ValueAnimator.ofFloat(0f, 1f));
    }

    @Override
    public void applyInterpolator(View view) {
        // The default interpolator is read once from a throwaway ValueAnimator and is then reused
        // for every later view.
        if(interpolator == null) {
            ValueAnimator valueAnimator = new ValueAnimator();
            interpolator = valueAnimator.getInterpolator();
        }
        view.animate().setInterpolator(interpolator);
    }
}
