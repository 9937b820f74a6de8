package org.rallavan.openid.auth.fl;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;

/**
 * Wraps a _rallavan.AuthReq container and adds no typed accessors of its own.
 */
public class JVMAuthReq extends JVMFieldsContainerWrapper {

	public JVMAuthReq(FLEvalContext cx) {
		super(cx, "_rallavan.AuthReq");
	}

}
