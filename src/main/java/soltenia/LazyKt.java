package soltenia;

public final class LazyKt extends d.f {
   /**
    * Each call creates a new lazy instance, so separate calls never share a value.
    */
   public static <T> d.c_2<T> lazy(d.t.b.a<? extends T> initializer) {
      return LazyJvmKt.lazy(initializer);
   }
}
