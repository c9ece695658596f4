package soltenia;

class ThrowableKt {
   /**
    * Adding a throwable to itself is never attempted.
    */
   public static void addSuppressed(Throwable receiver, Throwable exception) {
      d.t.c.g.e(receiver, "<this>");
      d.t.c.g.e(exception, "exception");
      if (receiver != exception) {
         d.r.b.a.a(receiver, exception);
      }
   }
}
