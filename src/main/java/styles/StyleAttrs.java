package styles;

import app.mdm.kiosk.R;

/**
 * Static aliases for generated attribute resource IDs.
 */
abstract public class StyleAttrs {
    /**
     * Not final, so read at runtime rather than inlined as constants.
     */
    public static int appTheme = R.attr.theme;
    public static int wrapperTheme = R.attr.wrapperTheme;
}
