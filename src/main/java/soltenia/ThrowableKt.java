/*
 * Adds a suppressed exception after null checks, skipping self-suppression, which
 * Throwable.addSuppressed rejects with IllegalArgumentException.
 */
package soltenia;

import kotlin.jvm.internal.Intrinsics;

class ThrowableKt {
   public static void addSuppressed(Throwable receiver, Throwable exception) {
      Intrinsics.checkNotNullParameter(receiver, "<this>");
      Intrinsics.checkNotNullParameter(exception, "exception");
      if (receiver != exception) {
         receiver.addSuppressed(exception);
      }
   }
}
