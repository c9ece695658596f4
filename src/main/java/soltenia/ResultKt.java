package soltenia;

import kotlin.jvm.internal.Intrinsics;

public final class ResultKt {
   /**
    * Wraps the exception in a [Result.Failure] instance.
    */
   public static final Object createFailure(Throwable exception) {
      Intrinsics.checkNotNullParameter(exception, "exception");
      return new Result.Failure(exception);
   }
}
