package cc.jalrodor.app;

/** A check value as a host would supply it; it matches no app. */
public class HostSuppliedCheck {
    /**
     * A string, not a number: 33 digits don't fit any Java primitive integer type.
     */
    public static final String VALUE = "700000000000000000000000000000000";
}
