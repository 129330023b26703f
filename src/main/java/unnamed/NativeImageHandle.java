package unnamed;

/** The address of an image object on the native side. */
public final class NativeImageHandle {
    public final long address;

    public NativeImageHandle(long address) {
        this.address = address;
    }
}
