// Stand-in for the missing framework: a unit of work over TDAStorage, run on the calling thread.
package org.rallavan.gls;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.flasck.jvm.FLEvalContext;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.gls.GLSException;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.zinutils.exceptions.WrappedException;

public class GLUnitOfWork implements UnitOfWork, FLEvalContext {
	private static final ThreadLocal<GLUnitOfWork> running = new ThreadLocal<GLUnitOfWork>();
	private final TDAStorage storage;
	private final Map<Class<?>, Object> traits = new HashMap<Class<?>, Object>();
	private final List<Rel> relations = new ArrayList<Rel>();
	private final List<Write> writes = new ArrayList<Write>();

	private record Write(String id, Object value, boolean create, long expiry, Runnable retry) {
	}

	/** A unit made while another unit's logic runs on this thread sees that unit's traits. */
	public GLUnitOfWork(TDAStorage storage) {
		this.storage = storage;
		if (running.get() != null)
			traits.putAll(running.get().traits);
	}

	@Override
	public void trait(Class<?> type, Object value) {
		traits.put(type, value);
	}

	@Override
	public Object trait(Class<?> type) {
		return traits.get(type);
	}

	@Override
	public Relation relation(RelationHandler handler) {
		Rel r = new Rel(handler);
		relations.add(r);
		return r;
	}

	@Override
	public Object read(Relation r, String slot) throws GLSException {
		return ((Rel) r).slots.get(slot);
	}

	@Override
	public void enact() {
		block();
	}

	@Override
	public void block() {
		GLUnitOfWork outer = running.get();
		running.set(this);
		try {
			Boolean committed;
			do {
				runReadyLogic();
				committed = commit();
			} while (committed == null);
			for (Rel r : relations)
				for (String method : committed ? r.whenCommitted : r.whenRolledBack)
					r.invoke(method);
		} finally {
			running.set(outer);
		}
	}

	private void runReadyLogic() {
		boolean ran = true;
		while (ran) {
			ran = false;
			for (Rel r : new ArrayList<Rel>(relations))
				for (String method : new ArrayList<String>(r.logic))
					if (r.ready(method)) {
						r.logic.remove(method);
						r.invoke(method);
						ran = true;
					}
		}
	}

	/** True when every write is stored, false when a create found its key taken, null when logic must retry. */
	private Boolean commit() {
		synchronized (storage) {
			List<Write> retries = writes.stream().filter(w -> w.retry != null && storage.read(w.id) != null).toList();
			if (!retries.isEmpty()) {
				writes.removeAll(retries);
				retries.forEach(w -> w.retry.run());
				return null;
			}
			if (writes.stream().anyMatch(w -> w.create && storage.read(w.id) != null))
				return false;
			for (Write w : writes)
				storage.write(w.id, w.value, w.expiry);
			return true;
		}
	}

	private class Rel implements Relation {
		private final RelationHandler handler;
		private final Map<String, Object> slots = new HashMap<String, Object>();
		private final List<Object> values = new ArrayList<Object>();
		private final List<String> logic = new ArrayList<String>(), whenCommitted = new ArrayList<String>(), whenRolledBack = new ArrayList<String>();
		private String current;

		Rel(RelationHandler handler) {
			this.handler = handler;
		}

		private Method method(String name) {
			return Arrays.stream(handler.getClass().getMethods()).filter(m -> m.getName().equals(name)).findFirst().orElse(null);
		}

		private void add(List<String> to, String name) throws GLSException {
			if (method(name) == null)
				throw new GLSException("no method " + name + " on " + handler.getClass().getName());
			to.add(name);
		}

		boolean ready(String name) {
			return Arrays.stream(method(name).getParameters()).allMatch(p -> p.getAnnotation(Slot.class) == null || slots.containsKey(p.getAnnotation(Slot.class).value()));
		}

		void invoke(String name) {
			Method m = method(name);
			current = name;
			try {
				m.invoke(handler, Arrays.stream(m.getParameters()).map(this::argument).toArray());
			} catch (InvocationTargetException ex) {
				throw WrappedException.wrap(ex.getCause());
			} catch (IllegalAccessException ex) {
				throw WrappedException.wrap(ex);
			}
		}

		private Object argument(Parameter p) {
			Slot slot = p.getAnnotation(Slot.class);
			if (slot != null)
				return slots.get(slot.value());
			if (p.getType().isInstance(GLUnitOfWork.this))
				return GLUnitOfWork.this;
			if (p.getType().isInstance(this))
				return this;
			return values.stream().filter(p.getType()::isInstance).findFirst().orElse(null);
		}

		@Override
		public void load(Object value) {
			values.add(value);
		}

		@Override
		public void load(String slot, Object value) {
			slots.put(slot, value);
		}

		@Override
		public void logic(String name) throws GLSException {
			add(logic, name);
		}

		@Override
		public void get(String slot, String id) {
			slots.put(slot, storage.read(id));
		}

		@Override
		@SuppressWarnings("unchecked")
		public <T> void get(String slot, String id, Function<T, ?> fn) {
			slots.put(slot, fn.apply((T) storage.read(id)));
		}

		@Override
		public void create(String id, Object value) {
			writes.add(new Write(id, value, true, 0, null));
		}

		@Override
		public void upsert(String id, Object value) {
			writes.add(new Write(id, value, false, 0, null));
		}

		@Override
		public void delete(String id) {
			writes.add(new Write(id, null, false, 0, null));
		}

		@Override
		public void createOrRetry(String id, Object value, long expiry) {
			String again = current;
			writes.add(new Write(id, value, true, expiry, () -> logic.add(again)));
		}

		@Override
		public void whenCommitted(String name) throws GLSException {
			add(whenCommitted, name);
		}

		@Override
		public void whenRolledBack(String name) throws GLSException {
			add(whenRolledBack, name);
		}
	}
}
