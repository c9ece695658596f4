// Stand-in for the obfuscated Kotlin runtime that soltenia calls: null checks and null-safe equality.
package d.t.c;

public final class g {
    private g() {
    }

    public static void e(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: parameter " + name);
        }
    }

    public static boolean a(Object x, Object y) {
        return x == null ? y == null : x.equals(y);
    }

    public static void b(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }
}
