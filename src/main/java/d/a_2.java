package d;

import android.content.Intent;

/**
 * Base of the activity result parsers: turns a result code and its intent into one result.
 */
public abstract class a_2 {
    public abstract Object a(int resultCode, Intent intent);
}
