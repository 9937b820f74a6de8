/*
 * Backs LoginRecord with a _rallavan.LoginRecord fields container, storing username, salt and
 * encrypted password under fixed field names.
 */
package org.rallavan.openid.auth.fl;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;

public class JVMLoginRecord extends JVMFieldsContainerWrapper implements LoginRecord {

	public JVMLoginRecord(FLEvalContext cx) {
		super(cx, "_rallavan.LoginRecord");
	}

	public JVMLoginRecord(FLEvalContext cx, String username, String salt, String encryptedPassword) {
		this(cx);
		set("username", username);
		set("salt", salt);
		set("password", encryptedPassword);
	}

	@Override
	public String getSalt() {
		return (String) get("salt");
	}

	@Override
	public String getPassword() {
		// The encrypted password lives under the field "password", as set by the four-argument
		// constructor.
		return (String) get("password");
	}
	
	@Override
	public String toString() {
		// Only the username is printed; salt and password are left out.
		return "LoginRecord[" + get("username") + "]";
	}

}
