/*
 * Keeps OpenID associations for openid4java's ServerManager as records in the transactional store,
 * with one instance for shared and one for private associations. Each of generate, load and remove
 * opens its own unit of work, queues work on a relation and blocks on the unit, so the interface's
 * synchronous calls can return results. Records are keyed by host, the shared or private segment
 * and the handle, with the host read from the unit's UOWHost trait. Each record holds the handle,
 * type, Base64 MAC key and expiry.
 */
package org.rallavan.openid.auth;

import java.util.Base64;
import java.util.Date;
import java.util.concurrent.CompletableFuture;

import org.flasck.jvm.FLEvalContext;
import org.openid4java.association.Association;
import org.openid4java.association.AssociationException;
import org.openid4java.server.ServerAssociationStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.common.UOWHost;
import org.rallavan.gls.GLUnitOfWork;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.openid.auth.fl.AssociationRecord;
import org.rallavan.openid.auth.fl.JVMAssociationRecord;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.gls.GLSException;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.zinutils.exceptions.WrappedException;
import org.zinutils.utils.IRandom;
import org.zinutils.utils.StringUtil;

public class CouchbaseServerAssociationStore implements ServerAssociationStore, RelationHandler {
	private final Logger logger = LoggerFactory.getLogger("CouchbaseServerAssociationStore");
	private final TxManager txmanager;
	private final TDAStorage storage;
	private final ZiIdFactory factory;
	private final IRandom random;
	private final String which;

	public CouchbaseServerAssociationStore(TxManager txmanager, TDAStorage storage, ZiIdFactory factory, IRandom random, boolean isPrivate) {
		this.txmanager = txmanager;
		this.storage = storage;
		this.factory = factory;
		this.random = random;
		// Becomes the segment of every record id that keeps the two stores apart.
		this.which = isPrivate?"private":"shared";
	}

	@Override
	public Association generate(String type, int expiryIn) throws AssociationException {
		try {
			UnitOfWork zu = txmanager.newUnit();
			Relation r = zu.relation(this);
			r.load("type", type);
			r.load("expiry", expiryIn);
			r.logic("tryToCreateAssoc");
			// After block, the assoc slot loaded by tryToCreateAssoc is read back as the result.
			zu.block();
			Association association = (Association) zu.read(r, "assoc");
			logger.info(which + " generated association " + association);
			return association;
		} catch (GLSException ex) {
			throw WrappedException.wrap(ex);
		}
	}

	public void tryToCreateAssoc(UnitOfWork uow, Relation r, @Slot("type") String type, @Slot("expiry") int expiryIn) throws AssociationException {
		GLUnitOfWork zu = (GLUnitOfWork) uow;
		// The handle is assoc followed by the random int written as 8 hex digits.
		String handle = "assoc" + StringUtil.hex(random.nextInt(Integer.MAX_VALUE), 8);
		Association association = Association.generate(type, handle, expiryIn);
		// The association goes into the slot before the record is written, so generate can read it
		// once the unit ends.
		r.load("assoc", association);
		ZiId id = factory.simple("openid", ((UOWHost) zu.trait(UOWHost.class)).host, "assoc", which, handle);
		// The stored record expires at the association's own expiry time.
		r.createOrRetry(id.toString(), fromAssociation(zu, association), storage.expireAt(association.getExpiry()));
	}

	@Override
	public Association load(String handle) {
		UnitOfWork zu = txmanager.newUnit();
		Relation r = zu.relation(this);
		ZiId id = factory.simple("openid", ((UOWHost) zu.trait(UOWHost.class)).host, "assoc", which, handle);
		// The callback completes this future with the rebuilt association, which is null when no
		// record exists, and returns the record unchanged as the slot value.
		CompletableFuture<Association> ret = new CompletableFuture<Association>();
		r.get("assoc", id.toString(), (x) -> {
			logger.info("get returned value for assoc; making association");
			ret.complete(makeAssociation((AssociationRecord)x));
			logger.info("completed with association");
			return x;
		});
		zu.block();
		try {
			logger.info("After block, ret is " + ret.isDone() + " with exception: " + ret.isCompletedExceptionally());
			// Returns the value the callback completed the future with; any failure is logged and
			// rethrown wrapped.
			return ret.get();
		} catch (Exception ex) {
			logger.error("failed to get result from ret", ex);
			throw WrappedException.wrap(ex);
		}
	}

	@Override
	public void remove(String handle) {
		UnitOfWork zu = txmanager.newUnit();
		Relation r = zu.relation(this);
		ZiId id = factory.simple("openid", ((UOWHost) zu.trait(UOWHost.class)).host, "assoc", which, handle);
		r.delete(id.toString());
		// Waits until the unit has run the delete before returning.
		zu.block();
	}
	
	private AssociationRecord fromAssociation(FLEvalContext cx, Association assoc) {
		JVMAssociationRecord ret = new JVMAssociationRecord(cx);
		ret.set("handle", assoc.getHandle());
		ret.set("type", assoc.getType());
		// The MAC key is stored as Base64 of its encoded bytes and decoded again in
		// makeAssociation.
		ret.set("mackey", Base64.getEncoder().encodeToString(assoc.getMacKey().getEncoded()));
		ret.set("expiry", assoc.getExpiry());
		return ret;
	}

	protected Association makeAssociation(AssociationRecord assoc) {
		if (assoc == null) {
			logger.error("no association retrieved from database");
			return null;
		}
		String handle = assoc.getHandle();
		String type = assoc.getType();
		String macKey = assoc.getMacKey();
		Date expDate = assoc.getExpiry();
		// Only HMAC-SHA1 and HMAC-SHA256 are rebuilt; any other type, like a missing record,
		// yields null.
		if ("HMAC-SHA1".equals(type))
			return Association.createHmacSha1(handle, Base64.getDecoder().decode(macKey), expDate);
		else if ("HMAC-SHA256".equals(type))
			return Association.createHmacSha256(handle, Base64.getDecoder().decode(macKey), expDate);
		else {
			logger.error("Invalid association type retrieved from database: " + type);
			return null;
		}
	}
}
