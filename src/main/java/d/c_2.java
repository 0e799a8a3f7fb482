package d;

import android.content.Intent;

import x0.g_2;

/**
 * Wraps the raw result code and intent unchanged into c.a_2.
 */
public final class c_2 extends d.a_2 {
    public static final a_2 a = new a_2(null);

    @Override
    public c.a_2 a(int resultCode, Intent intent) {
        return new c.a_2(resultCode, intent);
    }

    public static final class a_2 {
        public a_2(g_2 g) {
            this();
        }

        private a_2() {
        }
    }
}
