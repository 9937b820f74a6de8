/*
 * OpenID request parameters, read by claimed id or as one openid4java ParameterList.
 */
package org.rallavan.openid.auth.fl;

import org.openid4java.message.ParameterList;

public interface OpenidParams {

	String getClaimedId();
	ParameterList asParameterList();

}
