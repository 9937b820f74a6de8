/*
 * Read-only view of an approval, exposing only the claimed identifier it records.
 */
package org.rallavan.openid.auth.fl;

public interface ApprovalRecord {

	String getClaimedId();

}
