// Stand-in for the missing framework: a unit of work that cannot do what it was asked.
package org.rallavan.tdastore.gls;

@SuppressWarnings("serial")
public class GLSException extends Exception {
	public GLSException(String message) {
		super(message);
	}
}
