package com.brimelix.mobile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The serving log record store. Each call opens the store and closes it
 * again, as the MIDlet's own RMS methods do, so that every call sees what
 * they wrote and the store is left closed for deleteRecordStore.
 */
public class ServingLogStore {
	private String name;

	public ServingLogStore(String name) {
		this.name = name;
	}

	/**
	 * Returns the id that the next added record will get: 1 on an empty log.
	 */
	public int nextRecordId() {
		RecordStore rs = null;
		// On any failure 0 is returned, an id RMS never issues, since record ids start at 1.
		int nextId = 0;
		try {
			rs = RecordStore.openRecordStore(name, true);
			nextId = rs.getNextRecordID();
		} catch (Exception ex) {
			System.out.println(ex + " at nextRecordId...");
		}
		// This runs after the catch, so a store that opened and then failed is still closed.
		closeStore(rs);
		return nextId;
	}

	public void addRecord(ServingRecord record) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// The field order must match ServingRecord(byte[]). A null field, or one over 65535
			// encoded bytes, makes writeUTF throw, and then no record is added.
			dos.writeUTF(record.id);
			dos.writeUTF(record.date);
			dos.writeUTF(record.group);
			dos.writeUTF(record.amount);
			dos.writeUTF(record.servingSize);
			dos.writeUTF(record.goal);
			dos.writeUTF(record.remaining);
			dos.writeUTF(record.note);
			dos.writeLong(record.time);
			byte[] b = baos.toByteArray();
			rs.addRecord(b, 0, b.length);
		} catch (Exception ex) {
			System.out.println(ex + " at addRecord...");
		}
		closeStore(rs);
	}

	/**
	 * All records, highest id first.
	 */
	public RecordEnumeration newEnumeration() {
		// Long.MIN_VALUE lets every record's time pass the >= test.
		return new LogEnumeration(Long.MIN_VALUE);
	}

	/**
	 * The records whose time is at or after since, highest id first.
	 */
	public RecordEnumeration enumerateFrom(long since) {
		return new LogEnumeration(since);
	}

	/**
	 * Every call has closed its own opening of the store already.
	 */
	public void close() {
	}

	private static void closeStore(RecordStore rs) {
		try {
			if (rs != null)
				rs.closeRecordStore();
		} catch (Exception ex) {
			System.out.println(ex + " at closeStore...");
		}
	}

	/**
	 * The log's records as read when made or rebuilt, with the MIDP contract's
	 * positions: after creation, rebuild() or reset(), nextRecord() gives the
	 * first record and previousRecord() the last.
	 */
	private class LogEnumeration implements RecordEnumeration {
		private long since;
		private Vector ids = new Vector();
		private Vector records = new Vector();
		/**
		 * This is the index of the record last returned, or -1 before the first.
		 */
		private int current;

		LogEnumeration(long since) {
			this.since = since;
			rebuild();
		}

		public void rebuild() {
			ids.removeAllElements();
			records.removeAllElements();
			current = -1;
			RecordStore rs = null;
			try {
				rs = RecordStore.openRecordStore(name, true);
				// Walking down from the last issued id gives highest id first. It costs one
				// getRecord per id ever issued, deleted ones included.
				for (int id = rs.getNextRecordID() - 1; id > 0; id--) {
					byte[] data;
					try {
						data = rs.getRecord(id);
					} catch (InvalidRecordIDException deleted) {
						continue;
					}
					// A record that fails to parse throws into the outer catch, so the enumeration
					// keeps only the records read before it.
					if (new ServingRecord(data).time >= since) {
						ids.addElement(new Integer(id));
						records.addElement(data);
					}
				}
			} catch (Exception ex) {
				System.out.println(ex + " at rebuild...");
			}
			closeStore(rs);
		}

		public int numRecords() {
			return records.size();
		}

		public boolean hasNextElement() {
			return current < records.size() - 1;
		}

		public boolean hasPreviousElement() {
			// From the start position, previous wraps to the last record.
			return current == -1 ? records.size() > 0 : current > 0;
		}

		public int nextRecordId() throws InvalidRecordIDException {
			if (!hasNextElement())
				throw new InvalidRecordIDException();
			return ((Integer) ids.elementAt(++current)).intValue();
		}

		public int previousRecordId() throws InvalidRecordIDException {
			if (!hasPreviousElement())
				throw new InvalidRecordIDException();
			if (current == -1)
				current = records.size();
			return ((Integer) ids.elementAt(--current)).intValue();
		}

		public byte[] nextRecord() throws InvalidRecordIDException {
			nextRecordId();
			return (byte[]) records.elementAt(current);
		}

		public byte[] previousRecord() throws InvalidRecordIDException {
			previousRecordId();
			return (byte[]) records.elementAt(current);
		}

		public void reset() {
			current = -1;
		}

		/**
		 * The records are a snapshot: later store changes appear only after rebuild().
		 */
		public void keepUpdated(boolean keepUpdated) {
		}

		public boolean isKeptUpdated() {
			return false;
		}

		public void destroy() {
			ids.removeAllElements();
			records.removeAllElements();
			current = -1;
		}
	}
}
