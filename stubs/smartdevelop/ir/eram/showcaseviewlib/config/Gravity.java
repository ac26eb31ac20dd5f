// Stand-in for ShowCaseView (not served here): where the guide text goes relative to its target.
package smartdevelop.ir.eram.showcaseviewlib.config;

public enum Gravity {
    /** Below the target, or above it when there is no room below. */
    auto
}
