package unnamed;

import android.view.View;

/**
 * An animation running a fraction from 0 to 1 over its duration, whatever drives it.
 */
interface Animator2 {

    void setTarget(View target);

    void addListener(AnimatorListener listener);

    void setDuration(long duration);

    void start();

    void cancel();

    void addUpdateListener(AnimatorUpdateListener updateListener);

    float getAnimatedFraction();
}
