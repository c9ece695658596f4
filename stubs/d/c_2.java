// Stand-in for the obfuscated Kotlin runtime that soltenia calls: a value computed on first use.
package d;

public interface c_2<T> {
    T getValue();
}
