/*
 * Picks a wrapperTheme style from a view's attributes and default style. If one is found and
 * differs from the context's current theme, it wraps the context in a ContextThemeWrapper with
 * that style. It then layers any theme named in the attributes over it: android:theme first,
 * otherwise appTheme. When no style is found, or the context already uses it, the original context
 * is returned unchanged.
 */
package app.theme;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import styles.StyleAttrs;

abstract public class ThemeStyleHelper {

    /**
     * Index 0 is android:theme and index 1 is appTheme; readThemeOverride reads them by these
     * positions.
     */
    private static final int[] THEME_ATTRS = {
            android.R.attr.theme,
            StyleAttrs.appTheme
    };

    private static final int[] STYLE_ATTRS = {
            StyleAttrs.wrapperTheme
    };

    private static int readThemeOverride(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, THEME_ATTRS);
        int platformTheme = array.getResourceId(0, 0);
        int appTheme = array.getResourceId(1, 0);
        array.recycle();

        // android:theme wins over appTheme. The result is 0 when neither is set.
        return platformTheme != 0 ? platformTheme : appTheme;
    }

    /**
     * Falls back to defStyleAttr and then defStyleRes when the attributes do not set wrapperTheme.
     * Returns 0 if none of them does.
     */
    private static int readStyleAttr(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, STYLE_ATTRS, defStyleAttr, defStyleRes);
        int styleId = a.getResourceId(0, 0);
        a.recycle();
        return styleId;
    }

    // Wraps the context in a themed wrapper unless it already carries the resolved style.
    public static Context wrap(Context themeContext, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int styleId = readStyleAttr(themeContext, attrs, defStyleAttr, defStyleRes);

        Context context = themeContext;
        // The check only matches when the context is already an AppCompat ContextThemeWrapper
        // built with exactly this style id.
        boolean sameStyle = context instanceof ContextThemeWrapper && (((ContextThemeWrapper) context).getThemeResId() == styleId);
        if (styleId != 0 && !sameStyle) {
            context = new ContextThemeWrapper(context, styleId);
            // The override is read from the original context and applied with force=true, so its
            // values replace those of the wrapper style. It is only applied when a new wrapper was
            // created.
            int themeOverride = readThemeOverride(themeContext, attrs);
            if (themeOverride != 0) {
                Resources.Theme theme = context.getTheme();
                theme.applyStyle(themeOverride, true);
            }
        }
        return context;
    }
}
