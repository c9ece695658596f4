// Stand-in for the obfuscated Kotlin runtime that soltenia calls: adds a suppressed exception.
package d.r.b;

public class a {
    public static void a(Throwable receiver, Throwable exception) {
        receiver.addSuppressed(exception);
    }
}
