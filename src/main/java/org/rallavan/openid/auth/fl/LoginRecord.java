/*
 * Read access to a stored login's salt and encrypted password.
 */
package org.rallavan.openid.auth.fl;

public interface LoginRecord {

	String getSalt();
	String getPassword();

}
