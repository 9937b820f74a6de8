// Stand-in for the missing framework: an in-memory store of records by key, shared by every unit of work.
package org.rallavan.tdastore;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TDAStorage {
	private final Map<String, Object> records = new HashMap<String, Object>();
	private final Map<String, Long> expiries = new HashMap<String, Long>();

	public long expireAt(Date when) {
		return when.getTime();
	}

	/** The record under id, or null when there is none or it has expired. */
	public synchronized Object read(String id) {
		Long expiry = expiries.get(id);
		if (expiry != null && expiry <= System.currentTimeMillis())
			write(id, null, 0);
		return records.get(id);
	}

	/** Stores value under id until the expiry (0 for never); a null value deletes the record. */
	public synchronized void write(String id, Object value, long expiry) {
		if (value == null)
			records.remove(id);
		else
			records.put(id, value);
		if (expiry == 0)
			expiries.remove(id);
		else
			expiries.put(id, expiry);
	}
}
