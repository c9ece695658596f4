package soltenia;

import java.io.Serializable;

final class SynchronizedLazyImpl<T> implements d.c_2<T>, Serializable {
   private d.t.b.a<? extends T> initializer;
   /**
    * This field is volatile so that the unlocked first read in getValue sees a value fully
    * published by another thread.
    */
   private volatile Object value;
   private final Object lock;
   
   public SynchronizedLazyImpl(d.t.b.a<? extends T> initializer, Object lock) {
      d.t.c.g.e(initializer, "initializer");
      this.initializer = initializer;
      this.value = d.l.a;
      // A null lock makes the instance synchronize on itself.
      this.lock = lock == null ? this : lock;
   }
   
   public boolean isInitialized() {
      return value != d.l.a;
   }
   
   // default-argument constructor: bit 2 of mask means no lock was given
   public SynchronizedLazyImpl(d.t.b.a initializer, Object lock, int mask, d.t.c.e_2 marker) {
      this(initializer, (mask & 2) != 0 ? null : lock);
   }
   
   @Override
   public T getValue() {
      Object _v1 = this.value;
      if (_v1 != d.l.a) {
         return (T) _v1;
      }
      
      // The value is checked again under the lock so that a thread which lost the race returns the
      // stored value instead of running the initializer again.
      synchronized (lock) {
         Object _v2 = this.value;
         if (_v2 != d.l.a) {
            return (T) _v2;
         } else {
            d.t.b.a<? extends T> _init = this.initializer;
            d.t.c.g.b(_init);
            // If the initializer throws, both value and initializer stay as they were, so the next
            // getValue tries again.
            T typedValue = _init.a();
            value = typedValue;
            // The initializer is cleared after success so that whatever it references can be
            // garbage collected. It never runs again after this point.
            initializer = null;
            return typedValue;
         }
      }
   }

   @Override
   public String toString() {
      // Checks isInitialized first so that toString never triggers initialization.
      return isInitialized() ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
   }
}
