/*
 * Serializable holder for one contact's phone entry; every string field starts empty and the id
 * starts at zero, so none begins null.
 */
package com.evnotix.remotesmsfull.contacts;

import java.io.Serializable;

/**
 * Contact holds all contacts information
 */
public class Contact implements Serializable {

	private static final long serialVersionUID = 1L;

	public String number = "";
	public String name = "";
	/**
	 * ContactAPISdk3 only keeps entries whose id is above zero, so the default 0 marks an entry
	 * that was never filled in.
	 */
	public long id = 0;
	public String type = "";
	public String title = "";
	public String firstname = "";
	public String lastname = "";
	public String threadID = "";
}
