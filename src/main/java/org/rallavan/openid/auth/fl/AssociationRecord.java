/*
 * Read-only accessors for a stored association and the key material it carries.
 */
package org.rallavan.openid.auth.fl;

import java.util.Date;

public interface AssociationRecord {

	String getHandle();

	String getType();

	String getMacKey();

	Date getExpiry();

}
