/*
 * Creates a lazily computed value; mask 2 means no lock is passed, so the instance synchronizes on
 * itself.
 */
package soltenia;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

class LazyJvmKt {
   public static <T> Lazy<T> lazy(Function0<? extends T> initializer) {
      Intrinsics.checkNotNullParameter(initializer, "initializer");
      return new SynchronizedLazyImpl<>(initializer, null, 2, null);
   }
   
}
