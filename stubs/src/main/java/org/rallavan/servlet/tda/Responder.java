// Stand-in for the missing framework: the answer to a request.
package org.rallavan.servlet.tda;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

public interface Responder {
	void setTimeout(long time, TimeUnit unit);

	void setStatus(int status);

	void setContentType(String contentType);

	/** Adds text to the body, in the given charset or UTF-8 when it is null. */
	void write(String text, Charset charset) throws IOException, NotReadyException;

	void done();

	void redirectTo(String url) throws IOException;
}
