package d;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import r0.B_2;
import r0.f_2;
import r0.l_2;

import x0.g_2;

/**
 * Turns a permission request result into a map of permission name to granted flag.
 */
public final class b_2 extends d.a_2 {
    public static final a_2 a = new a_2(null);

    @Override
    public Map a(int resultCode, final Intent intent) {
        // Any result code other than -1 or a missing extra gives an empty map.
        if(resultCode != -1) {
            return B_2.d();
        }

        if(intent == null) {
            return B_2.d();
        }

        String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
        int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
        if(grantResults == null || permissions == null) {
            return B_2.d();
        }

        Collection list = new ArrayList(grantResults.length);
        for(int index = 0; index < grantResults.length; ++index) {
            // A grant result of 0 counts as granted; each flag is paired with the permission at
            // the same index.
            list.add(((boolean)(grantResults[index] == 0)));
        }

        return B_2.g(l_2.k(f_2.g(permissions), list));
    }

    public static final class a_2 {
        public a_2(g_2 g) {
            this();
        }

        private a_2() {
        }
    }
}
