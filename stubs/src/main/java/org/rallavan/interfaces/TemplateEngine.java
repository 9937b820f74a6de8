// Stand-in for the missing framework: renders a named view with a model into a response.
package org.rallavan.interfaces;

import java.util.Map;

import org.rallavan.servlet.tda.Responder;

public interface TemplateEngine {
	void sendResource(Responder resp, String name, Map<String, Object> model) throws Exception;
}
