/*
 * Supplies animators that run without the platform animation framework: a FrameAnimator reposts
 * one Runnable on its target view about every 16 ms. Each run computes a linear fraction from the
 * view's drawing time and passes it to the update listeners until the fraction reaches 1.
 * setTarget must be called before start, because start, currentTime and the frame runnable all
 * read the target. Lifecycle listeners hear start, then either end alone, or cancel followed by
 * end.
 */
package unnamed;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
class AnimationProvider implements AnimationProviderContract {

    /**
     * Linear animator whose state is shared by the frame runnable and the public methods; every
     * notify loop walks its list from the end, so the most recently added listener is called
     * first.
     */
    private static class FrameAnimator implements Animator2 {

        View target;
        List<AnimatorListener> startListeners = new ArrayList<AnimatorListener>();
        List<AnimatorUpdateListener> updateListeners = new ArrayList<AnimatorUpdateListener>();
        private long startTime;
        /**
         * Duration in milliseconds; it stays 200 unless changed before start.
         */
        private long duration = 200;
        private float fraction = 0;
        private boolean started = false;
        private boolean canceled = false;

        public FrameAnimator() {
        }

        private void notifyUpdateListeners() {
            for (int i = updateListeners.size() - 1; i >= 0; --i) {
                updateListeners.get(i).onAnimationUpdate(this);
            }
        }

        @Override
        public void setTarget(View target) {
            this.target = target;
        }

        /**
         * One frame: 50 ms after start with the default 200 ms gives 0.25. Once the elapsed time
         * passes the duration, or the target has no parent, the fraction is forced to 1, so the
         * last update is delivered and end fires instead of another repost.
         */
        private Runnable frameUpdater = new Runnable() {
            @Override
            public void run() {
                // cancel does not remove the pending runnable from the view's queue, so this check
                // is what stops the chain of posts.
                if (canceled) return;
                float time = currentTime() - startTime;
                float timeFraction = time * 1f / duration;
                if (timeFraction > 1 || target.getParent() == null) {
                    timeFraction = 1f;
                }
                fraction = timeFraction;
                notifyUpdateListeners();
                if (fraction >= 1f) {
                    notifyAnimationEnd();
                } else {
                    target.postDelayed(frameUpdater, 16);
                }
            }
        };

        @Override
        public void addListener(AnimatorListener listener) {
            startListeners.add(listener);
        }

        @Override
        public void setDuration(long duration) {
            // Changes after start are ignored, so a running animation keeps one denominator for
            // its fraction.
            if (!started) {
                this.duration = duration;
            }
        }

        @Override
        public void start() {
            // A second start is ignored, so listeners hear start only once and only one chain of
            // frame posts runs.
            if (started) return;
            started = true;
            notifyAnimationStart();

            fraction = 0;
            startTime = currentTime();
            target.postDelayed(frameUpdater, 16);
        }

        /**
         * Elapsed time follows the target view's drawing clock, so frames are timed against the
         * view's own rendering time.
         */
        private long currentTime() {
            return target.getDrawingTime();
        }

        private void notifyAnimationStart() {
            for (int i = startListeners.size() - 1; i >= 0; --i) {
                startListeners.get(i).onAnimationStart(this);
            }
        }

        private void notifyAnimationEnd() {
            for (int i = startListeners.size() - 1; i >= 0; --i) {
                startListeners.get(i).onAnimationEnd(this);
            }
        }

        private void notifyAnimationCancel() {
            for (int i = startListeners.size() - 1; i >= 0; --i) {
                startListeners.get(i).onAnimationCancel(this);
            }
        }

        @Override
        public void cancel() {
            if (canceled) return;
            canceled = true;
            if (started) {
                notifyAnimationCancel();
            }
            notifyAnimationEnd();
        }

        @Override
        public void addUpdateListener(AnimatorUpdateListener updateListener) {
            updateListeners.add(updateListener);
        }

        @Override
        public float getAnimatedFraction() {
            return fraction;
        }
    }

    @Override
    public Animator2 createAnimator() {
        return new FrameAnimator();
    }

    @Override
    public void applyInterpolator(View v) {

    }
}
