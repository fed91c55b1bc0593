/*
 * Integer math helpers: a base-2 logarithm and an integer division, each rounded by a
 * RoundingMode, a power-of-two test, a helper giving the sign bit of a difference, and static
 * lookup tables. Both rounding methods first compute the truncated result and then decide from the
 * mode whether to step it by one.
 */
package com.google.common.a;

import com.google.common.base.f;

import java.math.RoundingMode;

public final class a {
   static final byte[] maxLog10ForLeadingZeros;
   static final int[] powersOf10;
   static final int[] halfPowersOf10;
   private static final int[] factorials;
   static int[] biggestBinomials;

   public static int a(int x, RoundingMode mode)
   {
      b.a("x", x);
      switch(mode)
      {
      case UNNECESSARY:
         b.a(a(x));
         // fall through
      case DOWN:
      case FLOOR:
         // Floor log2 is the index of the highest set bit: x = 10 has 28 leading zeros, giving 3.
         return 31 - Integer.numberOfLeadingZeros(x);

      case UP:
      case CEILING:
         // Using x - 1 makes exact powers round to themselves: x = 8 gives 7, with 29 leading
         // zeros, so 3; x = 10 gives 9, with 28, so 4.
         return 32 - Integer.numberOfLeadingZeros(x - 1);

      case HALF_DOWN:
      case HALF_UP:
      case HALF_EVEN:
         int leadingZeros = Integer.numberOfLeadingZeros(x);
         int cmp = -1257966797 >>> leadingZeros;
         // The constant is shifted to the same magnitude as x, and a(cmp, x) adds 1 when that
         // shifted value is below x, moving the result to the upper exponent.
         return 31 - leadingZeros + a(cmp, x);

      default:
         throw new AssertionError();

      }
   }

   public static int a(int p, int q, RoundingMode mode) {
      f.a(mode);
      if (q == 0) {
         throw new ArithmeticException("/ by zero");
      }

      int div = p / q;
      int rem = p - q * div;

      // An exact quotient is returned whatever the mode.
      if (rem == 0) {
         return div;
      }

      // Gives 1 when p and q share a sign, -1 otherwise: (p ^ q) >> 31 is 0 or -1, and OR with 1
      // turns that into 1 or -1.
      int signum = 1 | (p ^ q) >> 31;
      boolean increment;
      switch (mode)
      {
      case UNNECESSARY:
         b.a(rem == 0);
         // fall through
      case DOWN:
         increment = false;
         break;
      case UP:
         increment = true;
         break;
      case CEILING:
         increment = signum > 0;
         break;
      case FLOOR:
         increment = signum < 0;
         break;
      case HALF_EVEN:
      case HALF_DOWN:
      case HALF_UP:
         int absRem = Math.abs(rem);
         // Sign of 2*absRem - |q|, computed without forming 2*absRem. Example p = -7, q = 2: div
         // is -3 and rem is -1, a tie, so HALF_UP and HALF_EVEN (odd div) give -4 while HALF_DOWN
         // gives -3.
         int cmpRemToHalfDivisor = absRem - (Math.abs(q) - absRem);

         if (cmpRemToHalfDivisor == 0) {
            increment = (mode == RoundingMode.HALF_UP) || (mode == RoundingMode.HALF_EVEN & (div & 1) != 0);
         } else {
            increment = cmpRemToHalfDivisor > 0;
         }
         break;
      default:
         throw new AssertionError();
      }
      return increment ? div + signum : div;
   }

   // 1 when x - y is negative, otherwise 0
   static int a(int x, int y)
   {
      return ~~(x - y) >>> 31;
   }

   public static boolean a(int x)
   {
      // x & x - 1 clears the lowest set bit, leaving zero only when exactly one bit was set; x > 0
      // rules out 0 and Integer.MIN_VALUE. 8 & 7 is 0, 6 & 5 is 4.
      return (x > 0) & (x & x - 1) == 0;
   }

   static {
      maxLog10ForLeadingZeros = new byte[] { 9, 9, 9, 8, 8, 8, 7, 7, 7, 6, 6, 6, 6, 5, 5, 5, 4, 4, 4, 3, 3, 3, 3, 2, 2, 2, 1, 1, 1, 0, 0, 0, 0 };

      powersOf10 = new int[] { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000 };

      halfPowersOf10 = new int[] { 3, 31, 316, 3162, 31622, 316227, 3162277, 31622776, 316227766, Integer.MAX_VALUE };

      // Holds 0! through 12!; 13! would exceed Integer.MAX_VALUE.
      factorials = new int[] { 1, 1, 2, 6, 24, 120, 720, 5040, 40320, 362880, 3628800, 39916800, 479001600 };

      biggestBinomials = new int[] { Integer.MAX_VALUE, Integer.MAX_VALUE, 65536, 2345, 477, 193, 110, 75, 58, 49, 43, 39, 37, 35, 34, 34, 33 };
   }
}
