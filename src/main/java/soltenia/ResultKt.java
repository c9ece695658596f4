package soltenia;

public final class ResultKt {
   /**
    * Wraps the exception in a [Result.Failure] instance.
    */
   public static final Object createFailure(Throwable exception) {
      d.t.c.g.e(exception, "exception");
      return new Result.Failure(exception);
   }
}
