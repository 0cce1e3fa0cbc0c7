// Stand-in for the A/B experiments SDK (not identified, not served): the answer of an
// activation, whether the experiment's variant is on for this user.
package unnamed;

public class ExperimentResult {
    private final boolean enabled;

    public ExperimentResult(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
