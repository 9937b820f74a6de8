// Stand-in for the missing framework: receives the host name and port a request was sent to.
package org.rallavan.server.tda;

public interface ProvideHostInfo {
	void provideHost(String name, int port);
}
