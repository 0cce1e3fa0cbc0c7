package unnamed;

/**
 * Told by the map overlay of the odd-cities screen when the user starts and stops dragging the map
 * under the pin.
 */
public interface OddCitiesMapListener {

	void onMapDragStarted();

	void onMapDragEnded();
}
