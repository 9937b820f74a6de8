// Stand-in for the missing framework: a handler's slots, values, logic and writes within a unit of work.
package org.rallavan.tdastore.gls;

import java.util.function.Function;

public interface Relation {
	/** Supplies a value that logic takes by its type. */
	void load(Object value);

	void load(String slot, Object value);

	/** Runs the handler's method once each of its @Slot parameters has a value. */
	void logic(String method) throws GLSException;

	/** Fills the slot with the stored record, null when there is none. */
	void get(String slot, String id);

	/** Fills the slot with fn applied to the stored record, or to null when there is none. */
	<T> void get(String slot, String id, Function<T, ?> fn);

	/** Writes a new record; the unit rolls back when the key is taken. */
	void create(String id, Object value);

	void upsert(String id, Object value);

	void delete(String id);

	/** Writes a new record; when the key is taken, the calling logic runs again instead. */
	void createOrRetry(String id, Object value, long expiry);

	void whenCommitted(String method) throws GLSException;

	void whenRolledBack(String method) throws GLSException;
}
