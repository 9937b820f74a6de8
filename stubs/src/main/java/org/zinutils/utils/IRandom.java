// Stand-in for the missing framework: a source of random numbers.
package org.zinutils.utils;

public interface IRandom {
	int nextInt(int bound);
}
