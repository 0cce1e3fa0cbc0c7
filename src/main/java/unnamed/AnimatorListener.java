package unnamed;

/**
 * Told when an Animator2 starts, ends, is canceled or repeats.
 */
interface AnimatorListener {

    void onAnimationStart(Animator2 animation);

    void onAnimationEnd(Animator2 animation);

    void onAnimationCancel(Animator2 animation);

    void onAnimationRepeat(Animator2 animation);
}
