package com.evnotix.remotesmsfull;

/**
 * One SMS, or one thread of them (isThread), as read from the SMS database. Sorting puts the
 * newest message first.
 */
public class Message implements Comparable<Message> {

	public String id;
	public long date;
	public String body;
	public String rawBody;
	public String address;
	public String protocol;
	public int read;
	public String threadID;
	public String status;
	public long personID;
	public boolean isThread = false;
	public boolean isMMS = false;
	public String fileName;

	public int compareTo(Message other) {
		return Long.compare(other.date, date);
	}
}
