// Stand-in for the obfuscated Kotlin runtime that soltenia calls: the "not initialized yet" marker.
package d;

public final class l {
    public static final l a = new l();

    private l() {
    }
}
