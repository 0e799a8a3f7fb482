/*
 * Checks that a flag written under a name reads back the same text, is kept in the files dir as a
 * .flag file named by the MD5 hash of that name, and that a name never written reads back null.
 */
package app.mdm.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StateStoreTest {

    @Test
    public void flagIsReadBackFromItsMd5File() {
        Context context = RuntimeEnvironment.getApplication();
        StateStore.writeFlag(context, "kiosk", "2026-12-12");
        assertEquals("2026-12-12", StateStore.readFlag(context, "kiosk"));
        assertTrue(new File(context.getFilesDir(), "3fc5125aa354c0530354e77cbb1b8681.flag").exists());
        assertNull(StateStore.readFlag(context, "unknown"));
    }
}
