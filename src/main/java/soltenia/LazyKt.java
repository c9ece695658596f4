/*
 * Forwards lazy(initializer) unchanged to LazyJvmKt.lazy, which does the null check.
 */
package soltenia;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;

public final class LazyKt {
   public static <T> Lazy<T> lazy(Function0<? extends T> initializer) {
      return LazyJvmKt.lazy(initializer);
   }
}
