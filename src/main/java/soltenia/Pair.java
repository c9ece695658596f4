/*
 * Holds two values immutably and compares them by value. Two pairs are equal when both components
 * compare equal, with nulls included. The hash is 31 times the hash of the first component plus
 * the hash of the second, where null counts as 0.
 */
package soltenia;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class Pair<A, B> implements Serializable {

   private final A first;
   private final B second;

   public Pair(A first, B second) {
      super();
      this.first = first;
      this.second = second;
   }

   public final A getFirst() {
      return first;
   }

   public final B getSecond() {
      return second;
   }

   public final A component1() {
      return first;
   }

   public final B component2() {
      return second;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof Pair)) return false;
      Pair other = (Pair) o;
      if (!Intrinsics.areEqual(this.first, other.first)) return false;
      if (!Intrinsics.areEqual(this.second, other.second)) return false;
      return true;
   }

   @Override
   public int hashCode() {
      int result = first == null ? 0 : first.hashCode();
      // For example, Pair(null, null) hashes to 0, and equal pairs always hash alike because
      // equals and hashCode use the same components.
      result = 31 * result + (second == null ? 0 : second.hashCode());
      return result;
   }

   @Override
   public String toString() {
      return "(" + first + ", " + second + ")";
   }

}
