// Stand-in for the missing framework: makes units of work over one storage.
package org.rallavan.tdastore;

import org.rallavan.gls.GLUnitOfWork;
import org.rallavan.tdastore.gls.UnitOfWork;

public class TxManager {
	private final TDAStorage storage;

	public TxManager(TDAStorage storage) {
		this.storage = storage;
	}

	public UnitOfWork newUnit() {
		return new GLUnitOfWork(storage);
	}
}
