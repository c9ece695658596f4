// Stand-in for the obfuscated Kotlin runtime that soltenia calls: a function of no arguments.
package d.t.b;

public interface a<R> {
    R a();
}
