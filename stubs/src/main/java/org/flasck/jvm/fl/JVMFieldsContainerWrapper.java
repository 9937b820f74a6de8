// Stand-in for the missing framework: a record of named fields.
package org.flasck.jvm.fl;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import org.flasck.jvm.FLEvalContext;

public class JVMFieldsContainerWrapper {
	private final Map<String, Object> fields = new LinkedHashMap<String, Object>();

	public JVMFieldsContainerWrapper(FLEvalContext cx, String type) {
	}

	public void set(String name, Object value) {
		fields.put(name, value);
	}

	public Object get(String name) {
		return fields.get(name);
	}

	public void all(BiConsumer<String, Object> fn) {
		fields.forEach(fn);
	}
}
