// Stand-in for the obfuscated Kotlin runtime that soltenia calls: the base class of LazyKt.
package d;

public class f {
}
