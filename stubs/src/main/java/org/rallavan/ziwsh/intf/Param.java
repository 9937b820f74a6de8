// Stand-in for the missing framework: names a constructor argument that the host supplies.
package org.rallavan.ziwsh.intf;

public @interface Param {
	String value();
}
