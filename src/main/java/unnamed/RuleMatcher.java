/*
 * Base for testing a Candidate and choosing an array of Rules for it.
 */
package unnamed;

public abstract class RuleMatcher {
    public abstract boolean matches(Candidate expr);

    public abstract Rule[] selectRules(Candidate expr);
}
