package de.normebex.java.blub.client.tools;

public final class FastMath {

	//floor of the log - base - 2 of a positive integer
	//   2^0 --> 0
	//   2^1 --> 1
	//   2^2 --> 2, etc...
	public static final int floor_log2(int n){
	  if (n <= 0) throw new IllegalArgumentException();
	  // Example: n = 5 has 29 leading zeros, so the result is 31 - 29 = 2.
	  return 31 - nlz(n);
	}

	//floor of the log - base - 10 of a positive integer
	//  e.g.   10 --> 1, 100 --> 2, 1000 --> 3, etc...
	public static final int floor_log10(int n){
	  if (n <= 0) throw new IllegalArgumentException();
	  return   n >= 1000000000 ? 9
			  : n >= 100000000  ? 8
			  : n >= 10000000   ? 7
			  : n >= 1000000    ? 6
			  : n >= 100000     ? 5
			  : n >= 10000      ? 4
			  : n >= 1000       ? 3
			  : n >= 100        ? 2
			  : n >= 10         ? 1
			  : 0;
	}

	//Returns the log - base - 2 of a positive integer - and rounds up (to the next highest integer)
	//if the given integer is not also an exact power of 2 (otherwise it returns the same value
	//as floor_log2).
	public static final int ceiling_log2(int n){
	  // floor_log2 rejects n <= 0, so this method rejects it too.
	  int log2 = floor_log2(n);
	  // n & (n - 1) clears the lowest set bit and is zero only for powers of two. Example: 8 gives
	  // 3 and 9 gives 4.
	  if ((n & (n - 1)) == 0)       //is n an exact power of 2 ?
	    return log2;         //  yes, same as floor_log2 (no adjust needed)
	  else
	    return log2 + 1;      //  no,  bump up to next highest int
	}

	//Returns the log - base - 10 of a positive integer - and rounds up (to the next highest integer)
	//if the given integer is not also an exact power of 10 (otherwise it returns the same value
	//as floor_log10).
	public static final int ceiling_log10(int n){
	  if (n <= 0) throw new IllegalArgumentException();
	  // The strict > keeps exact powers of ten at their floor value. Example: 100 gives 2 and 101
	  // gives 3.
	  return   n > 1000000000 ? 10
			  : n > 100000000  ?  9
			  : n > 10000000   ?  8
			  : n > 1000000    ?  7
			  : n > 100000     ?  6
			  : n > 10000      ?  5
			  : n > 1000       ?  4
			  : n > 100        ?  3
			  : n > 10         ?  2
			  : n > 1          ?  1 : 0;     //special case for n==1
	}

	//number of leading zeros
	public static final int nlz(int n){
	  // Copies the highest set bit into every lower bit, so the leading zeros are 32 minus the set
	  // bits. Example: 5 becomes 7, which has three ones, giving 29. For 0 the result is 32.
	  n |= n >> 1;
	  n |= n >> 2;
	  n |= n >> 4;
	  n |= n >> 8;
	  n |= n >> 16;
	  return 32 - ones(n);
	}

	//number of set bits
	public static final int ones(int n){
	  // Counts bits in parallel: sums bit pairs, then nibbles, then the multiply adds all byte
	  // counts into the top byte.
	  n -= n >> 1 & 0x55555555;
	  n = (n & 0x33333333) + (n >> 2 & 0x33333333);
	  return ((n + (n >> 4) & 0xF0F0F0F) * 0x1010101) >> 24;
	}
}
