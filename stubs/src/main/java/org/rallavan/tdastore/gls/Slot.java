// Stand-in for the missing framework: names the slot a logic parameter waits for.
package org.rallavan.tdastore.gls;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Slot {
	String value();
}
