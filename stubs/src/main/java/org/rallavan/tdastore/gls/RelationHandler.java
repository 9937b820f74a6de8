// Stand-in for the missing framework: an object whose public methods a relation runs as logic.
package org.rallavan.tdastore.gls;

public interface RelationHandler {
}
