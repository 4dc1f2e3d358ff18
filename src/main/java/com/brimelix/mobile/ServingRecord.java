package com.brimelix.mobile;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * One record of the serving log: a food group's servings on one day.
 */
public class ServingRecord {
	public String id;
	public String date;
	public String group;
	public String amount;
	public String servingSize;
	public String goal;
	public String remaining;
	public String note;
	public long time;

	/**
	 * An empty record is filled by setValues before it is written.
	 */
	public ServingRecord() {
	}

	/**
	 * Reads a record in the layout that the log store keeps: id, date, group,
	 * amount, servingSize, goal, remaining and note as UTF, then the time.
	 */
	public ServingRecord(byte[] data) throws IOException {
		// The fields must be read in the order addRecord writes them. Data that ends early throws
		// EOFException.
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		id = dis.readUTF();
		date = dis.readUTF();
		group = dis.readUTF();
		amount = dis.readUTF();
		servingSize = dis.readUTF();
		goal = dis.readUTF();
		remaining = dis.readUTF();
		note = dis.readUTF();
		time = dis.readLong();
		dis.close();
	}

	public void setValues(String id, String date, String group, String amount,
			String servingSize, String goal, String remaining, String note, long time) {
		this.id = id;
		this.date = date;
		this.group = group;
		this.amount = amount;
		this.servingSize = servingSize;
		this.goal = goal;
		this.remaining = remaining;
		this.note = note;
		this.time = time;
	}
}
