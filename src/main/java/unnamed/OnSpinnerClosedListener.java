package unnamed;

/**
 * Told when a spinner's choice list closes, whether or not an item was picked.
 */
public interface OnSpinnerClosedListener {

	void onSpinnerClosed();

}
