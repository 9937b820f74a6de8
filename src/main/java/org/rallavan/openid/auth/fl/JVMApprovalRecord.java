package org.rallavan.openid.auth.fl;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;
import org.rallavan.intf.ZiId;

/**
 * Wraps a container of type _rallavan.ApprovalRecord; the field names used here must match that
 * type.
 */
public class JVMApprovalRecord extends JVMFieldsContainerWrapper implements ApprovalRecord {

	public JVMApprovalRecord(FLEvalContext cx) {
		super(cx, "_rallavan.ApprovalRecord");
	}

	public JVMApprovalRecord(FLEvalContext cx, ZiId approvalId, String claimedId) {
		this(cx);
		set("approvalId", approvalId);
		set("claimedId", claimedId);
	}

	@Override
	public String getClaimedId() {
		// Throws ClassCastException if claimedId holds a value that is not a String.
		return (String) get("claimedId");
	}
}
