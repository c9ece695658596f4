// Stand-in for the obfuscated Kotlin runtime that soltenia calls: the default-constructor marker.
package d.t.c;

public final class e_2 {
    private e_2() {
    }
}
