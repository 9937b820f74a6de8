// Stand-in for the missing framework: a storage key made of parts.
package org.rallavan.intf;

public class ZiId {
	private final String key;

	ZiId(String key) {
		this.key = key;
	}

	@Override
	public String toString() {
		return key;
	}
}
