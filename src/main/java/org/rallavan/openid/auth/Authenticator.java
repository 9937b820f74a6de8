/*
 * Acts as the OpenID provider endpoint: it collects request parameters, runs them through a unit
 * of work whose relation logic methods receive named slots, and answers associate, checkid_setup
 * and check_authentication requests through an openid4java ServerManager. A request without
 * challengeid uses its own parameters, while a request with one reloads the parameters saved under
 * that token. For checkid_setup with no approval yet, onApproved makes a fresh token and
 * nextAuthReqToken saves the parameters under it, then redirects the browser to the challenge page
 * once that write commits. When the challenge page has stored an approval, the same token comes
 * back here, and onApproved issues the signed response and deletes that token's records.
 */
package org.rallavan.openid.auth;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.flasck.jvm.FLEvalContext;
import org.openid4java.message.AuthSuccess;
import org.openid4java.message.Message;
import org.openid4java.message.Parameter;
import org.openid4java.message.ParameterList;
import org.openid4java.server.ServerManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.common.UOWHost;
import org.rallavan.gls.GLUnitOfWork;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.openid.auth.fl.ApprovalRecord;
import org.rallavan.openid.auth.fl.JVMAuthReq;
import org.rallavan.openid.auth.fl.JVMOpenidParams;
import org.rallavan.openid.auth.fl.OpenidParams;
import org.rallavan.server.tda.ProvideHostInfo;
import org.rallavan.servlet.tda.NotReadyException;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.servlet.tda.RequestQueryAndPostParameters;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.gls.GLSException;
import org.rallavan.tdastore.gls.GoingToBlock;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.Param;
import org.zinutils.exceptions.WrappedException;
import org.zinutils.utils.IRandom;

public class Authenticator implements RequestProcessor, ProvideHostInfo, RequestQueryAndPostParameters, RelationHandler {
	private final Logger logger = LoggerFactory.getLogger("Authenticator");
	private final TxManager txmanager;
	private final ZiIdFactory factory;
	private final IRandom random;
	private final String authurl;
	private final String challengeUrl;
	private final ServerManager provider;
	/**
	 * Per-request values set by provideHost and stringValue; those calls must come before process,
	 * which builds record ids from them.
	 */
	private String host;
	private String sequenceToken;
	/**
	 * Holds every parameter except challengeid, each wrapped as a one-element array because
	 * ParameterList is built from this map; a repeated name keeps only its last value.
	 */
	private final Map<String, String[]> map = new HashMap<String, String[]>();

	public Authenticator(@Param("txmanager") TxManager txmanager, @Param("storage") TDAStorage storage, @Param("idfactory") ZiIdFactory factory, @Param("random") IRandom random, @Param("authurl") String authUrl, @Param("challengeUrl") String challengeUrl) {
		this.txmanager = txmanager;
		this.factory = factory;
		this.random = random;
		this.authurl = authUrl;
		this.challengeUrl = challengeUrl;
		this.provider = new ServerManager();
		// Shared and private associations go to separate stores, which differ only in the shared
		// or private segment of their record ids.
		provider.setSharedAssociations(new CouchbaseServerAssociationStore(txmanager, storage, factory, random, false));
		provider.setPrivateAssociations(new CouchbaseServerAssociationStore(txmanager, storage, factory, random, true));
		provider.setOPEndpointUrl(authUrl);
	}

	public void provideHost(String name, int port) {
		this.host = name;
	}

	@Override
	public void stringValue(String name, String value, ParameterSource source) {
		if (name.equals("challengeid"))
			sequenceToken = value;
		else
			map.put(name, new String[] { value });
	}

	public void process(Responder resp) throws Exception {
		resp.setTimeout(1000, TimeUnit.SECONDS);
		UnitOfWork uow = txmanager.newUnit();
		uow.trait(UOWHost.class, new UOWHost(host));
		Relation r = uow.relation(this);
		r.load(resp);
		// doProcessing is registered first and receives the params slot that is loaded just below.
		r.logic("doProcessing");
		if (sequenceToken == null) {
			r.load("params", new ParameterList(map));
		} else {
			logger.info("Getting parameters for " + sequenceToken);
			ZiId paramsId = factory.simple("openid", host, "params", sequenceToken);
			// A missing params record maps to null, which doProcessing reports as an invalid
			// request token.
			r.get("params", paramsId.toString(), 
				(OpenidParams jvm) -> jvm == null?null:jvm.asParameterList());
		}
		uow.enact();
	}

	@GoingToBlock
	public void doProcessing(UnitOfWork uow, Relation r, Responder resp, @Slot("params") ParameterList params) {
		// Used only in log messages, so it stays undefined when no parameters arrived.
		String handle = "undefined";
		if (params != null) {
			handle = params.getParameterValue("openid.assoc_handle");
			logger.info("openid.assoc_handle = " + handle);
		}
		try {
			String responseIs = null;
			if (params == null) {
				if (sequenceToken == null)
					responseIs = "no parameters specified";
				else
					responseIs = "invalid request token";
			} else if (params.hasParameter("openid.mode")) {
				String mode = params.getParameterValue("openid.mode");
				logger.info("auth mode = " + mode);
				if (mode.equals("associate")) {
					logger.info("Associating response with " + handle);
					// For associate, ServerManager creates the association through the stores set
					// up in the constructor and replies in key-value form.
					responseIs = provider.associationResponse(params).keyValueFormEncoding();
				} else if (mode.equals("checkid_setup")) {
					logger.info("Approving " + handle + " with " + sequenceToken);
					// checkid_setup writes no reply here; onApproved answers once the approved
					// slot is filled.
					r.logic("onApproved");
					// The slot is null before any challenge. Otherwise it holds the claimed id
					// from the token's approval record, or null if that record does not exist yet.
					if (sequenceToken == null)
						r.load("approved", null);
					else {
						ZiId approvalId = factory.simple("openid", host, "approvals", sequenceToken);
						r.get("approved", approvalId.toString(), (ApprovalRecord rec) -> (rec == null ? null : rec.getClaimedId()));
					}
				} else if (mode.equals("check_authentication")) {
					try {
						logger.info("Check Authentication on " + handle);
						// check_authentication writes its own reply, so responseIs stays null and
						// the shared reply below is skipped; on failure the exception text becomes
						// the body with the default status.
						sendResponse(resp, provider.verify(params).keyValueFormEncoding());
					} catch (Exception ex) {
						ex.printStackTrace();
						responseIs = ex.toString();
					}
				} else {
					responseIs = "cannot handle openid mode " + mode;
				}
			} else
				responseIs = "no openid.mode specified";
			// Every branch except checkid_setup and a successful check_authentication ends here
			// with a plain text reply.
			if (responseIs != null) {
				logger.info("responding with " + responseIs);
				sendResponse(resp, responseIs);
			}
		} catch (Exception ex) {
			sendError(resp, ex);
		}
	}

	@GoingToBlock
	public void onApproved(UnitOfWork uow, Relation r, Responder resp, @Slot("params") ParameterList params,  @Slot("approved") String claimedId) {
		GLUnitOfWork zu = (GLUnitOfWork) uow;
		try {
			logger.info("onApproved, approved = " + claimedId);
			if (claimedId == null) {
				// The token is ar followed by a non-negative random int, e.g. ar12345; it names
				// the authreq, params and approvals records of this challenge.
				String tok = "ar" + random.nextInt(Integer.MAX_VALUE);
				ZiId id = factory.simple("openid", host, "authreq", tok);
				// nextAuthReqToken takes the tok slot loaded below, along with params.
				r.logic("nextAuthReqToken");
				r.create(id.toString(), new JVMAuthReq(zu));
				r.load("tok", tok);
			} else {
				try {	
					// Both the identity and the claimed id are the approved claimed id, and true
					// marks the request as approved.
					Message msg = provider.authResponse(params, claimedId, claimedId, true);
					logger.info("Returned msg was " + msg);
					if (msg instanceof AuthSuccess) {
						// After these deletes, a later request with the same challenge id finds no
						// params record and gets the invalid request token reply.
						r.delete(factory.simple("openid", host, "authreq", sequenceToken).toString());
						r.delete(factory.simple("openid", host, "approvals", sequenceToken).toString());
						r.delete(factory.simple("openid", host, "params", sequenceToken).toString());
						AuthSuccess ms = (AuthSuccess)msg;
						String sendTo = ms.getDestinationUrl(true);
						logger.info("Success ... redirecting to " + sendTo);
						resp.redirectTo(sendTo);
					} else {
						logger.error("Failed to authenticate ... " + msg);
						// A non-success message is shown to the browser in key-value form inside a
						// pre block.
						sendResponse(resp, "<pre>" + msg.keyValueFormEncoding() + "</pre>");
					}
				} catch (Throwable ex) {
					logger.error("error handling approval", ex);
					sendError(resp, ex);
				}
			}
		} catch (Exception ex) {
			logger.error("error during authentication", ex);
			throw WrappedException.wrap(ex);
		}
	}

	public void nextAuthReqToken(UnitOfWork uow, Relation r, Responder resp, @Slot("params") ParameterList params, @Slot("tok") String tokName) throws GLSException {
		logger.info("handle = " + tokName);
		if (tokName == null)
			throw new RuntimeException("tok cannot be null");
		ZiId paramsId = factory.simple("openid", host, "params", tokName);
		JVMOpenidParams saveAs = makeOIDP(uow, params);
		// sendToChallenge is registered to run when the unit commits, after the params record
		// below is written, so the challenge page can read the claimed id from it.
		r.whenCommitted("sendToChallenge");
		r.upsert(paramsId.toString(), saveAs);
	}

	/**
	 * Copies every parameter key and value into a new params record. The unit of work must also be
	 * an FLEvalContext, or the cast throws ClassCastException.
	 */
	public static JVMOpenidParams makeOIDP(UnitOfWork uow, ParameterList params) {
		JVMOpenidParams saveAs = new JVMOpenidParams((FLEvalContext)uow);
		@SuppressWarnings("unchecked")
		List<Serializable> pl = params.getParameters();
		for (Serializable x : pl) {
			Parameter p = (Parameter)x;
			saveAs.set(p.getKey(), p.getValue());
		}
		return saveAs;
	}

	public void sendToChallenge(Responder resp, @Slot("tok") String tokName) {
		// The tok slot holds the token generated in onApproved; Challenger uses this challengeid
		// to read the matching params record.
		String cp = challengeUrl + "?challengeid=" + tokName;
		logger.info("sending to challenge page: " + cp);
		try {
			resp.redirectTo(cp);
		} catch (IOException ex) {
			logger.error("Error sending challenge", ex);
		}
	}

	/**
	 * Writes the text as the whole body and finishes the response, so nothing can be written after
	 * it.
	 */
	private void sendResponse(Responder r, String responseText) throws IOException, NotReadyException {
		r.write(responseText, null);
		r.done();
	}

	/**
	 * Best effort: any failure while writing the 500 reply is swallowed, so callers never see a
	 * second exception.
	 */
	private void sendError(Responder r, Throwable ex) {
		try {
			ex.printStackTrace();
			r.setStatus(500);
			r.setContentType("text/plain");
			r.write(ex.toString(), null);
			r.done();
		} catch (Exception e) {
			// ignore
		}
	}
}
