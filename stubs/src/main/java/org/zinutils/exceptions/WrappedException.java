// Stand-in for the missing framework: an unchecked wrapper for checked exceptions.
package org.zinutils.exceptions;

@SuppressWarnings("serial")
public class WrappedException extends RuntimeException {
	public WrappedException(Throwable cause) {
		super(cause);
	}

	public static RuntimeException wrap(Throwable ex) {
		return ex instanceof RuntimeException ? (RuntimeException) ex : new WrappedException(ex);
	}
}
