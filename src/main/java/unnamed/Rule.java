package unnamed;

/** A rule a RuleMatcher selects for a candidate. */
public interface Rule {
}
