// Stand-in for the missing framework: a unit of work's trait naming the host it serves.
package org.rallavan.common;

public class UOWHost {
	public final String host;

	public UOWHost(String host) {
		this.host = host;
	}
}
