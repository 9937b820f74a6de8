/*
 * Backs OpenidParams with a _rallavan.OpenIdParams container whose field names are the full OpenID
 * keys, such as "openid.claimed_id".
 */
package org.rallavan.openid.auth.fl;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;
import org.openid4java.message.Parameter;
import org.openid4java.message.ParameterList;

public class JVMOpenidParams extends JVMFieldsContainerWrapper implements OpenidParams {

	public JVMOpenidParams(FLEvalContext cx) {
		super(cx, "_rallavan.OpenIdParams");
	}

	@Override
	public String getClaimedId() {
		return (String) get("openid.claimed_id");
	}

	@Override
	public ParameterList asParameterList() {
		ParameterList ret = new ParameterList();
		// Each container field becomes a parameter named by its key; values must be Strings or the
		// cast throws.
		all((k,v)-> ret.set(new Parameter(k, (String)v)));
		return ret;
	}
}
