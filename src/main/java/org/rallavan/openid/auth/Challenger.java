/*
 * Serves the login page that sits between the browser and Authenticator for an OpenID
 * checkid_setup request. A GET renders the challenge template, prefilled from the claimed id
 * stored in the params record for the challenge id. A POST either checks a username and password
 * against a salted login record or creates a new one. On success, createApproval stores the
 * approved claimed id under the same challenge id, and after commit the browser is redirected to
 * the auth URL where Authenticator finishes the response; failures redirect back to this page.
 * requestMethod, provideHost and stringValue must fill the request fields before process runs.
 */
package org.rallavan.openid.auth;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.flasck.jvm.FLEvalContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.interfaces.TemplateEngine;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.openid.auth.fl.JVMApprovalRecord;
import org.rallavan.openid.auth.fl.JVMLoginRecord;
import org.rallavan.openid.auth.fl.LoginRecord;
import org.rallavan.openid.auth.fl.OpenidParams;
import org.rallavan.server.tda.ProvideHostInfo;
import org.rallavan.server.tda.RequestMethod;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.servlet.tda.RequestQueryAndPostParameters;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.gls.GLSException;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.Param;
import org.zinutils.utils.Crypto;

public class Challenger implements RequestProcessor, RequestMethod, ProvideHostInfo, RequestQueryAndPostParameters, RelationHandler {
	enum Mode {
		NEWUSER,
		LOGIN
	}
	private final Logger logger = LoggerFactory.getLogger("Challenger");
	private final TxManager txmanager;
	private final ZiIdFactory factory;
	private final String idurl;
	private final String authUrl;
	private final String challengeUrl;
	private String method;
	private String challengeid;
	private String username;
	private String password;
	private Mode mode;
	private final TemplateEngine templateEngine;
	private String host;

	public Challenger(@Param("txmanager") TxManager txmanager, @Param("idfactory") ZiIdFactory factory, @Param("idurl") String idUrl, @Param("authurl") String authUrl, @Param("challengeUrl") String challengeUrl, @Param("templateEngine") TemplateEngine templateEngine) {
		this.txmanager = txmanager;
		this.factory = factory;
		this.idurl = idUrl;
		this.authUrl = authUrl;
		this.challengeUrl = challengeUrl;
		this.templateEngine = templateEngine;
	}

	@Override
	public void requestMethod(String methodName) {
		method = methodName;
	}

	public void provideHost(String name, int port) {
		host = name;
	}

	@Override
	public void stringValue(String name, String value, ParameterSource source) {
		// login and newuser only signal which button was pressed, so their values are ignored; if
		// both arrive, the later one wins.
		if (name.equals("login"))
			mode = Mode.LOGIN;
		else if (name.equals("newuser"))
			mode = Mode.NEWUSER;
		else if (name.equals("challengeid"))
			challengeid = value;
		else if (name.equals("username"))
			username = value;
		else if (name.equals("password"))
			password = value;
	}

	public void process(Responder resp) throws Exception {
		UnitOfWork uow = txmanager.newUnit();
		logger.info("Challenger: " + method + " #" + challengeid + " id " + idurl + (mode != null?": " + mode:""));
		resp.setTimeout(1000, TimeUnit.SECONDS);
		Relation r = uow.relation(this);
		r.load(resp);
		// Both redirect targets are built up front and carried as slots for sendApproval and
		// sendRetry; a missing challengeid puts the text null into them.
		r.load("approve", authUrl + "?challengeid=" + challengeid);
		r.load("rechallenge", challengeUrl + "?challengeid=" + challengeid);
		// The claimed id comes from the params record that Authenticator saved under this
		// challenge id, and is null when that record is absent.
		r.get("claimedId", factory.simple("openid", host, "params", challengeid).toString(), (OpenidParams x) -> x==null?null:x.getClaimedId());
		r.logic("handleClaimedId");
		uow.enact();
	}

	public void handleClaimedId(Responder resp, UnitOfWork uow, Relation r, @Slot("claimedId") String claimedId) {
		try {
			if (method.equals("GET")) {
				logger.info("Sending challenge template with " + claimedId);
				Map<String, Object> model = new HashMap<String, Object>();
				model.put("tok", challengeid != null?challengeid:"");
				// Only a claimed id longer than idurl carries a username; e.g. with a 10-character
				// idurl and a 15-character claimed id, its last 5 characters prefill the username.
				if (claimedId != null && claimedId.length() > idurl.length()) {
					model.put("claimedId", claimedId);
					model.put("username", claimedId.substring(idurl.length()));
				}
				templateEngine.sendResource(resp, "challenge.fm", model);
				resp.done();
				return;
			} else if (!method.equals("POST"))
				throw new RuntimeException("Invalid method " + method);
			logger.info("Attempting to log in with claimedId " + claimedId + " and username " + username + " and mode " + mode);
			// A POST with neither button leaves mode null; switching on a null enum throws
			// NullPointerException, which the catch below turns into a 500.
			switch (mode) {
			case LOGIN: {
				// A claimed id no longer than idurl names no user, so idurl plus the typed
				// username is used; otherwise the stored claimed id takes priority over the typed
				// username.
				if (claimedId != null && claimedId.length() <= idurl.length() && username != null) {
					claimedId = idurl + username;
				}
				logger.info("authenticating with claimedId = " + claimedId);
				authenticate(r, claimedId);
				break;
			}
			case NEWUSER: {
				logger.info("Creating a new user " + username);
				// New accounts need a username of at least 6 characters and a password of at least
				// 8; e.g. a 5-character username is sent back to the challenge page.
				if (username == null || username.length() < 6 || password == null || password.length() < 8) {
					logger.info("Rejecting user " + username + " because user or password is too short");
					r.logic("sendRetry");
				} else {
					ZiId loginId = factory.simple("challenger", host, "login", username);
					// Each new login record gets its own salt, and only the salted hash of the
					// password is stored.
					String salt = Crypto.generateSalt();
					JVMLoginRecord saveAs = new JVMLoginRecord((FLEvalContext)uow, username, salt, Crypto.storePassword(password, salt));
					// The approval is written in this same unit, and sendApproval waits for the
					// commit.
					r.logic("createApproval");
					r.whenCommitted("sendApproval");
					r.create(loginId.toString(), saveAs);
				}
				break;
			}
			default:
				throw new RuntimeException("Neither login nore newuser were pressed");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			resp.setStatus(500);
			resp.done();
		}
	}

	private void authenticate(Relation r, String claimedId) throws GLSException {
		// Fails unless the claimed id starts with idurl and both a password and a challenge id are
		// present.
		if (claimedId == null || password == null || challengeid == null || !claimedId.startsWith(idurl)) {
			logger.info("failed due to null: claimedId = " + claimedId + " password set = " + (password != null) + " tok = " + challengeid + 
					(claimedId != null?" start = " + claimedId.startsWith(idurl):""));
			r.logic("sendRetry");
		} else {
			String asUser = claimedId.substring(idurl.length());
			// The username is replaced by the one taken from the claimed id, because
			// createApproval builds the approved claimed id as idurl plus username.
			username = asUser;
			ZiId loginId = factory.simple("challenger", host, "login", asUser);
			logger.info("Trying to load login record: " + loginId);
			r.logic("handleLoginRecord");
			r.get("loginRecord", loginId.toString());
		}
	}

	public void handleLoginRecord(Relation r, @Slot("loginRecord") LoginRecord loginRecord, @Slot("claimedId") String claimedId) throws IOException, GLSException {
		if (loginRecord != null) {
			String salt = loginRecord.getSalt();
			String enc = loginRecord.getPassword();
			// The entered password is hashed with the record's salt so it can be compared with the
			// stored hash.
			String curr = Crypto.storePassword(password, salt);
			logger.info("Comparing stored password record with new one");
			if (curr.equals(enc)) {
				logger.info("Challenge succeeded for " + claimedId);
				r.logic("createApproval");
				r.whenCommitted("sendApproval");
				return;
			} else {
				logger.info("Challenge failed for " + claimedId);
			}
		} else {
			logger.info("No login record found for " + claimedId);
		}
		// A wrong password and a missing login record lead to the same redirect back to the
		// challenge page.
		r.whenCommitted("sendRetry");
	}

	public void createApproval(UnitOfWork uow, Relation r) throws GLSException {
		ZiId approvalId = factory.simple("openid", host, "approvals", challengeid);
		// If the approval write rolls back, the browser is sent back to the challenge page instead
		// of to the auth URL.
		r.whenRolledBack("sendRetry");
		// Keyed by challengeid, which Authenticator uses as its sequence token to read this
		// claimed id when the browser returns.
		r.upsert(approvalId.toString(), new JVMApprovalRecord((FLEvalContext)uow, approvalId, idurl + username));
	}

	public void sendApproval(Responder resp, @Slot("approve") String approve) throws IOException {
		resp.redirectTo(approve);
	}

	public void sendRetry(Responder resp, @Slot("rechallenge") String rechallenge) throws IOException {
		resp.redirectTo(rechallenge);
	}
}
