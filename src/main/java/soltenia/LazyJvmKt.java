package soltenia;

class LazyJvmKt {
   public static <T> d.c_2<T> lazy(d.t.b.a<? extends T> initializer) {
      d.t.c.g.e(initializer, "initializer");
      // Passing mask 2 selects the constructor path with no lock, so the instance locks on itself.
      return new SynchronizedLazyImpl<>(initializer, null, 2, null);
   }
   
}
