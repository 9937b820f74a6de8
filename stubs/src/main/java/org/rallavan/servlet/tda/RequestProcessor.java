// Stand-in for the missing framework: handles one request.
package org.rallavan.servlet.tda;

public interface RequestProcessor {
	void process(Responder resp) throws Exception;
}
