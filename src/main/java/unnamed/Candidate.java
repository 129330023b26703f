package unnamed;

/** An input a RuleMatcher tests and selects rules for. */
public interface Candidate {
}
