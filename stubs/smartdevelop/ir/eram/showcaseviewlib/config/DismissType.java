// Stand-in for ShowCaseView (not served here): how a guide view is dismissed.
package smartdevelop.ir.eram.showcaseviewlib.config;

public enum DismissType {
    /** A touch anywhere dismisses it. */
    anywhere
}
