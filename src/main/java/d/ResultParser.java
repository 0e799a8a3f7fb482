package d;

import android.content.Intent;

/**
 * Base of the activity result parsers: turns a result code and its intent into one result.
 */
public abstract class ResultParser {
    /**
     * Each subclass narrows the return type; ActivityResultParser returns an ActivityResult.
     */
    public abstract Object parseResult(int resultCode, Intent intent);
}
