// Stand-in for the missing framework: receives a request's method.
package org.rallavan.server.tda;

public interface RequestMethod {
	void requestMethod(String methodName);
}
