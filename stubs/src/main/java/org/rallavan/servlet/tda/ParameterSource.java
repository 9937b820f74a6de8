// Stand-in for the missing framework: where a request parameter came from.
package org.rallavan.servlet.tda;

public enum ParameterSource {
	QUERY, POST
}
