package unnamed;

/**
 * Told on every frame of an Animator2; its fraction is read with getAnimatedFraction().
 */
interface AnimatorUpdateListener {

    void onAnimationUpdate(Animator2 animation);
}
