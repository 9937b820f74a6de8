// Stand-in for the missing framework: reads, logic and writes that commit all or nothing.
package org.rallavan.tdastore.gls;

public interface UnitOfWork {
	void trait(Class<?> type, Object value);

	Object trait(Class<?> type);

	Relation relation(RelationHandler handler);

	/** Runs the unit to its end: logic, the commit, then the whenCommitted or whenRolledBack methods. */
	void enact();

	void block();

	Object read(Relation r, String slot) throws GLSException;
}
