// Stand-in for the missing framework: a response that cannot be written yet.
package org.rallavan.servlet.tda;

@SuppressWarnings("serial")
public class NotReadyException extends Exception {
}
