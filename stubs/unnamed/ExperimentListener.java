// Stand-in for the A/B experiments SDK (not identified, not served): the callback of
// ExperimentsClient.activate (also named ActivationListener in the recovered code).
package unnamed;

public interface ExperimentListener {
    void onExperimentResult(ExperimentResult result);
}
