// Stand-in for the missing framework: a TemplateEngine over FreeMarker templates on the classpath.
package org.rallavan.interfaces;

import java.io.StringWriter;
import java.util.Map;

import freemarker.core.HTMLOutputFormat;
import freemarker.template.Configuration;
import org.rallavan.servlet.tda.Responder;

public class FreemarkerTemplateEngine implements TemplateEngine {
	private final Configuration config = new Configuration(Configuration.VERSION_2_3_34);

	public FreemarkerTemplateEngine() {
		config.setClassForTemplateLoading(getClass(), "/");
		config.setOutputFormat(HTMLOutputFormat.INSTANCE);
	}

	@Override
	public void sendResource(Responder resp, String name, Map<String, Object> model) throws Exception {
		StringWriter out = new StringWriter();
		config.getTemplate(name).process(model, out);
		resp.setContentType("text/html; charset=UTF-8");
		resp.write(out.toString(), null);
	}
}
