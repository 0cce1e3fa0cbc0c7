// Stand-in for the A/B experiments SDK (not identified, not served): the listener given to
// ExperimentsClient.init.
package unnamed;

public interface ExperimentsListener {
    void setListening(boolean listening);
}
