package org.rallavan.openid.auth.fl;

import java.util.Date;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;

/**
 * Wraps a _rallavan.Association container; the MAC key is stored under the lowercase name "mackey".
 */
public class JVMAssociationRecord extends JVMFieldsContainerWrapper implements AssociationRecord {

	public JVMAssociationRecord(FLEvalContext cx) {
		super(cx, "_rallavan.Association");
	}

	@Override
	public String getHandle() {
		return (String) get("handle");
	}

	@Override
	public String getType() {
		return (String) get("type");
	}

	@Override
	public String getMacKey() {
		return (String) get("mackey");
	}

	@Override
	public Date getExpiry() {
		// The expiry must be stored as a java.util.Date or this cast fails.
		return (Date) get("expiry");
	}
	
}
