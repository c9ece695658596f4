/*
 * Computes a value once on the first getValue call and returns it on later calls. It uses
 * double-checked locking on a volatile field that starts as the UNINITIALIZED_VALUE marker.
 */
package soltenia;

import java.io.Serializable;

import kotlin.Lazy;
import kotlin.UNINITIALIZED_VALUE;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

final class SynchronizedLazyImpl<T> implements Lazy<T>, Serializable {
   private Function0<? extends T> initializer;
   private volatile Object value;
   private final Object lock;
   
   public SynchronizedLazyImpl(Function0<? extends T> initializer, Object lock) {
      Intrinsics.checkNotNullParameter(initializer, "initializer");
      this.initializer = initializer;
      this.value = UNINITIALIZED_VALUE.INSTANCE;
      // When no lock is given, the instance locks on itself.
      this.lock = lock == null ? this : lock;
   }
   
   public boolean isInitialized() {
      return value != UNINITIALIZED_VALUE.INSTANCE;
   }
   
   // default-argument constructor: bit 2 of mask means no lock was given
   public SynchronizedLazyImpl(Function0 initializer, Object lock, int mask, DefaultConstructorMarker marker) {
      this(initializer, (mask & 2) != 0 ? null : lock);
   }
   
   @Override
   public T getValue() {
      Object _v1 = this.value;
      // This is the fast path without locking; the volatile field makes a value written by another
      // thread visible here.
      if (_v1 != UNINITIALIZED_VALUE.INSTANCE) {
         return (T) _v1;
      }
      
      synchronized (lock) {
         // The value is rechecked under the lock because another thread may have finished
         // initializing while this one waited.
         Object _v2 = this.value;
         if (_v2 != UNINITIALIZED_VALUE.INSTANCE) {
            return (T) _v2;
         } else {
            Function0<? extends T> _init = this.initializer;
            Intrinsics.checkNotNull(_init);
            T typedValue = _init.invoke();
            value = typedValue;
            // Setting the initializer to null releases whatever it captured. If invoke throws, the
            // value stays unset and the initializer is kept, so the next call tries again.
            initializer = null;
            return typedValue;
         }
      }
   }

   @Override
   public String toString() {
      // Checks isInitialized first, so printing never triggers the computation.
      return isInitialized() ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
   }
}
