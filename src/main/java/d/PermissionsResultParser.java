package d;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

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
public final class PermissionsResultParser extends ResultParser {
    public static final Companion Companion = new Companion(null);

    @Override
    public Map parseResult(int resultCode, final Intent intent) {
        // Any result code other than RESULT_OK or a missing extra gives an empty map.
        if(resultCode != Activity.RESULT_OK) {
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
            // A grant result of PERMISSION_GRANTED counts as granted; each flag is paired with the
            // permission at the same index.
            list.add(grantResults[index] == PackageManager.PERMISSION_GRANTED);
        }

        // zip stops at the shorter list, so a length mismatch drops the extra entries. A name
        // given twice keeps its last flag.
        return MapsKt.toMap(CollectionsKt.zip(ArraysKt.filterNotNull(permissions), list));
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
