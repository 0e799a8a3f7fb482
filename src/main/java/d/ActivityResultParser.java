/*
 * Result parser for activity results that does no filtering or checking, paired with an empty
 * Companion holder.
 */
package d;

import android.content.Intent;

import androidx.activity.result.ActivityResult;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Wraps the raw result code and intent unchanged into an ActivityResult.
 */
public final class ActivityResultParser extends ResultParser {
    public static final Companion Companion = new Companion(null);

    @Override
    public ActivityResult parseResult(int resultCode, Intent intent) {
        return new ActivityResult(resultCode, intent);
    }

    public static final class Companion {
        /**
         * Delegates to the private constructor and ignores the marker argument.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
