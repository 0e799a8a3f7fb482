/*
 * Robolectric tests for two result parsers that turn an activity's result code and Intent into
 * values. PermissionsResultParser gives a map from permission name to a granted flag, and an empty
 * map when the result is cancelled, missing or incomplete. ActivityResultParser wraps the code and
 * the Intent unchanged.
 */
package d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultParsersTest {
    /**
     * The extra names androidx's request-multiple-permissions contract puts on its result Intent.
     */
    private static final String PERMISSIONS = "androidx.activity.result.contract.extra.PERMISSIONS";
    private static final String RESULTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS";

    @Test
    public void permissionResultBecomesMapOfGrantedFlags() {
        // The arrays pair up by index: "a" with 0 (granted) becomes true, and "b" with -1 (denied)
        // becomes false.
        Intent intent = new Intent()
                .putExtra(PERMISSIONS, new String[] {"a", "b"})
                .putExtra(RESULTS, new int[] {0, -1});
        Map map = new PermissionsResultParser().parseResult(Activity.RESULT_OK, intent);
        assertEquals(2, map.size());
        assertEquals(true, map.get("a"));
        assertEquals(false, map.get("b"));
    }

    @Test
    public void cancelledOrIncompleteResultGivesEmptyMap() {
        Intent complete = new Intent()
                .putExtra(PERMISSIONS, new String[] {"a"})
                .putExtra(RESULTS, new int[] {0});
        // A cancelled result, a null Intent and an Intent without the grant-results array each
        // give an empty map.
        assertTrue(new PermissionsResultParser().parseResult(Activity.RESULT_CANCELED, complete).isEmpty());
        assertTrue(new PermissionsResultParser().parseResult(Activity.RESULT_OK, null).isEmpty());
        assertTrue(new PermissionsResultParser().parseResult(Activity.RESULT_OK, new Intent().putExtra(PERMISSIONS, new String[] {"a"})).isEmpty());
    }

    @Test
    public void activityResultKeepsCodeAndIntent() {
        Intent intent = new Intent("x");
        ActivityResult result = new ActivityResultParser().parseResult(7, intent);
        assertEquals(7, result.getResultCode());
        // assertSame checks that the very same Intent instance is kept, not an equal copy.
        assertSame(intent, result.getData());
    }
}
