package soltenia;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Result<T> implements Serializable {

   public static final Companion Companion = new Companion(null);

   /**
    * A success is stored as the bare value and a failure as a Failure instance. A value that is
    * itself a Failure therefore reads as a failure.
    */
   public static <T> Object success(Object value) {
      return value;
   }

   /**
    * Companion object for [Result] class.
    */
   public static final class Companion {
      private Companion() {
      }

      /**
       * Takes an ignored marker argument and only forwards to the private constructor.
       */
      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   };

   /**
    * Failure class of [Result].
    *
    * @param exception the encapsulated exception.
    */
   public static final class Failure implements Serializable {
      public final Throwable exception;

      public Failure(Throwable exception) {
         Intrinsics.checkNotNullParameter(exception, "exception");
         this.exception = exception;
      }

      @Override
      public boolean equals(Object other) {
         // Two failures are equal when their exceptions compare equal; whether they are the same
         // instance does not matter.
         return other instanceof Failure && Intrinsics.areEqual(exception, ((Failure) other).exception);
      }

      @Override
      public int hashCode() {
         return exception.hashCode();
      }

      @Override
      public String toString() {
         return "Failure(" + exception + ")";
      }
   }

   /**
    * Quickly check if the value is a [Failure].
    */
   public static boolean isFailure(Object value) {
      // null counts as a success, because null is never an instance of Failure.
      return value instanceof Failure;
   }

   /**
    * Returns the encapsulated exception if the value represents [failure][Result.isFailure] or `null`
    * if it is [success][Result.isSuccess].
    */
   public static Throwable exceptionOrNull(Object value) {
      // Returns null for every success, including a successful null value.
      return value instanceof Failure ? ((Failure)value).exception : null;
   }


   /**
    * Quickly check that the value is not a [Failure].
    */
   public static boolean isSuccess(Object value) {
      return !(value instanceof Failure);
   }

}
