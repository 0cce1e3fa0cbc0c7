package unnamed;

/**
 * Asked by the map overlay of the odd-cities screen to search the place again, so the map goes back
 * to the address or city it was opened for.
 */
public interface OddCitiesMapCallback {

	void onLocationSearchRequested();
}
