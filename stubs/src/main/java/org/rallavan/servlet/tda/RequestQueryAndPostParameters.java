// Stand-in for the missing framework: receives each query and form-body parameter of a request.
package org.rallavan.servlet.tda;

public interface RequestQueryAndPostParameters {
	void stringValue(String name, String value, ParameterSource source);
}
