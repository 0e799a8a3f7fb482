package d;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Turns a permission request result into a map of permission name to granted flag.
 */
public final class b_2 extends d.a_2 {
    public static final a_2 a = new a_2(null);

    @Override
    public Map a(int resultCode, final Intent intent) {
        // Any result code other than -1 or a missing extra gives an empty map.
        if(resultCode != -1) {
            return MapsKt.emptyMap();
        }

        if(intent == null) {
            return MapsKt.emptyMap();
        }

        String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
        int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
        if(grantResults == null || permissions == null) {
            return MapsKt.emptyMap();
        }

        Collection list = new ArrayList(grantResults.length);
        for(int index = 0; index < grantResults.length; ++index) {
            // A grant result of 0 counts as granted; each flag is paired with the permission at
            // the same index.
            list.add(((boolean)(grantResults[index] == 0)));
        }

        return MapsKt.toMap(CollectionsKt.zip(ArraysKt.filterNotNull(permissions), list));
    }

    public static final class a_2 {
        public a_2(DefaultConstructorMarker g) {
            this();
        }

        private a_2() {
        }
    }
}
