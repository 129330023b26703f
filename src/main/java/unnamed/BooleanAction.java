package unnamed;

/** Marks a suspend block or contract that is handed on as an action. */
public interface BooleanAction {
}
