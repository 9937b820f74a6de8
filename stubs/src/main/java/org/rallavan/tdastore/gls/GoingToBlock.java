// Stand-in for the missing framework: marks logic that may block on another unit of work.
package org.rallavan.tdastore.gls;

public @interface GoingToBlock {
}
