package unnamed;

/** A listener registered with WindowLayoutTracker for converted layouts. */
public interface LayoutListener extends LayoutConsumer<LayoutInfo> {
}
