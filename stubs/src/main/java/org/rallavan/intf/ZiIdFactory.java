// Stand-in for the missing framework: makes keys; each part is escaped so that different parts never give the same key.
package org.rallavan.intf;

import java.util.Arrays;
import java.util.stream.Collectors;

public class ZiIdFactory {
	public ZiId simple(String... parts) {
		return new ZiId(Arrays.stream(parts).map(p -> String.valueOf(p).replace("%", "%25").replace("/", "%2F")).collect(Collectors.joining("/")));
	}
}
