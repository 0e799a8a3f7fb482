/*
 * Checks ThemeStyleHelper.wrap: a wrapperTheme attribute wraps the context in that style, a view
 * theme attribute takes precedence over it, and the context comes back as is when no style is
 * given or it already carries that style.
 */
package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.view.ContextThemeWrapper;

import app.mdm.kiosk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeStyleHelperTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Resolves isLightTheme through the context's theme, following references; any nonzero data
     * counts as light.
     */
    private static boolean isLightTheme(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.isLightTheme, value, true);
        return value.data != 0;
    }

    @Test
    public void wrapsInTheWrapperStyle() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.wrapperTheme, "@style/AppTheme").build();
        Context wrapped = ThemeStyleHelper.wrap(app, attrs, 0, 0);
        assertEquals(R.style.AppTheme, ((ContextThemeWrapper) wrapped).getThemeResId());
        assertEquals(true, isLightTheme(wrapped));
    }

    @Test
    public void viewThemeOverridesTheWrapperStyle() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.wrapperTheme, "@style/AppTheme")
                .addAttribute(android.R.attr.theme, "@style/ThemeOverlay.AppCompat.Dark").build();
        assertEquals(false, isLightTheme(ThemeStyleHelper.wrap(app, attrs, 0, 0)));
    }

    @Test
    public void keepsTheContextWithoutStyleOrWhenItCarriesIt() {
        assertSame(app, ThemeStyleHelper.wrap(app, Robolectric.buildAttributeSet().build(), 0, 0));
        Context themed = new ContextThemeWrapper(app, R.style.AppTheme);
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.wrapperTheme, "@style/AppTheme").build();
        // A ContextThemeWrapper already on AppTheme must be returned itself rather than wrapped
        // again.
        assertSame(themed, ThemeStyleHelper.wrap(themed, attrs, 0, 0));
    }
}
