package d;

import android.content.Intent;

import androidx.activity.result.ActivityResult;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Wraps the raw result code and intent unchanged into an ActivityResult.
 */
public final class c_2 extends d.a_2 {
    public static final a_2 a = new a_2(null);

    @Override
    public ActivityResult a(int resultCode, Intent intent) {
        return new ActivityResult(resultCode, intent);
    }

    public static final class a_2 {
        public a_2(DefaultConstructorMarker g) {
            this();
        }

        private a_2() {
        }
    }
}
