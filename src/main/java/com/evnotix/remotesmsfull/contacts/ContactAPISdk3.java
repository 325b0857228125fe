package com.evnotix.remotesmsfull.contacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.Contacts;

import com.evnotix.remotesmsfull.ExceptionHandler;
import com.evnotix.remotesmsfull.R;
import com.evnotix.remotesmsfull.RemoteSMS;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class ContactAPISdk3 extends ContactAPI {

	private ContentResolver cr = null;

	public ContentResolver getCr() {
		return cr;
	}

	public void setCr(ContentResolver c) {
		this.cr = c;
	}

	public void newContactList(Vector<Contact> contactList) throws Exception {
		Cursor phones = null;

		try {
			String[] projection = { "display_name", // 1 Display name
													// for the phone
													// number
					Contacts.Phones.NUMBER, // 2
					Contacts.Phones.TYPE, // 3 Number type (home, mobile, ...)
					Contacts.Phones.LABEL, // 4 Number label (which is used when
											// type=custom)
					Contacts.Phones.PERSON_ID // 5 id of contact in
												// Contacts.People table
			};

			// Only import mobile phones
			String filter = "";

			if (mySettings.getBoolean("sms_cell", false)) {
				filter = "type=2"; // Phone.TYPE_MOBILE;
			}

			// Query
			phones = cr.query(Contacts.Phones.CONTENT_URI, projection, filter,
					null, Contacts.Phones.NAME + " ASC");

			// Get name and number columns
			int typeColumn = phones.getColumnIndex(Contacts.Phones.TYPE);
			int labelColumn = phones.getColumnIndex(Contacts.Phones.LABEL);
			int nameColumn = phones.getColumnIndex("display_name");
			int numberColumn = phones.getColumnIndex(Contacts.Phones.NUMBER);
			int idColumn = phones.getColumnIndex(Contacts.Phones.PERSON_ID);

			Message msg;

			int count = 1;
			// Count contacts
			int recordsCount = phones.getCount();

			int crash = 0;
			// Loop over cursor, at most 10000 numbers
			while (phones.moveToNext() && (crash < 10000)) {
				// Send message for showing progress info

				if (RemoteSMS.loopHandler != null) {
					msg = new Message();

					msg.what = 2;

					Bundle bundle = new Bundle();
					bundle.putString("info", context
							.getString(R.string.parsing_contacts)
							+ " (" + count + " / " + recordsCount + ")");
					msg.setData(bundle);
					RemoteSMS.loopHandler.sendMessage(msg);
				}
				count++;

				// Get number
				String thisNumber = phones.getString(numberColumn);
				if (thisNumber != null) {
					// Create new object to contain contact
					Contact m = new Contact();

					m.id = phones.getLong(idColumn);
					// Get name
					m.name = (phones.getString(nameColumn) != null) ? phones
							.getString(nameColumn) : "";
					m.name = m.name.replace("\n", " ");
					// Get number
					m.number = thisNumber;
					// Get type
					m.type = "["
							+ getPhoneType(phones.getInt(typeColumn),
									phones.getString(labelColumn)) + "]";

					// Add contact to list if all is valid
					if ((m.id > 0) && (m.name != null) && (m.number != null)
							&& (m.type != null)) {
						contactList.add(m);
					}
					crash++;
				}
			}
		} finally {
			if (phones != null && !phones.isClosed()) {
				phones.close();
			}
		}
	}

	public Vector<String> newGroupList() throws Exception {
		String groups = ""; // HTML list of group names
		String groupArray = ""; // Javascript array containing numbers

		Vector<String> ret = new Vector<String>();

		// Group membership
		Cursor groupMemberships = null;

		Uri groupUri = null;
		Uri phoneUri = null;
		Cursor phones = null;
		// Map for <Groupname, "person_id,person_id,person_id,...">
		Properties groupMap = new Properties();

		try {

			// Get all the groups
			groupUri = Contacts.GroupMembership.CONTENT_URI;
			String[] groupProjection = { Contacts.GroupMembership.NAME, // 1
																		// Display
																		// name
																		// for
																		// the
																		// group
					Contacts.Phones.PERSON_ID, // 2 id of contact
			};

			groupMemberships = getCr().query(groupUri, groupProjection, null,
					null, Contacts.Phones.NAME + " ASC");

			// Get columns
			int nameColumn = groupMemberships
					.getColumnIndex(Contacts.GroupMembership.NAME);
			int idColumn = groupMemberships
					.getColumnIndex(Contacts.Phones.PERSON_ID);

			Message msg;

			int count = 1;
			// Count contacts
			int recordsCount = groupMemberships.getCount();

			int crash = 0;
			// Loop over cursor in order to assemble groups and persons
			while (groupMemberships.moveToNext() && (crash < 10000)) {
				crash++;
				// Send message for showing progress info

				if (RemoteSMS.loopHandler != null) {
					msg = new Message();

					msg.what = 2;

					Bundle bundle = new Bundle();
					bundle.putString("info", context
							.getString(R.string.parsing_groups)
							+ " (" + count + " / " + recordsCount + ")");
					msg.setData(bundle);
					RemoteSMS.loopHandler.sendMessage(msg);
				}
				count++;

				// Get names and ids
				String name = groupMemberships.getString(nameColumn);
				String id = groupMemberships.getString(idColumn);

				// Add the id to the list for each group
				if (groupMap.get(name) == null) {
					groupMap.put(name, id);
				} else {
					groupMap.put(name, groupMap.get(name) + "," + id);
				}
			}
		} finally {
			if (groupMemberships != null && !groupMemberships.isClosed()) {
				groupMemberships.close();
			}
		}

		try {

			// Create arrays
			if (groupMap.size() > 0) {
				int crash = 0;
				// Loop over list of groups
				Enumeration<?> keys = groupMap.propertyNames();
				for (int selection = 1; keys.hasMoreElements()
						&& (crash < 10000); selection++) {
					crash++;
					// Get group name
					String name = (String) keys.nextElement();
					// Get number list
					String personIDCustom = groupMap.getProperty(name);

					// Query with the persons attached to the group and retrieve
					// the phone number
					phoneUri = Contacts.Phones.CONTENT_URI;
					String[] projection = new String[] { Contacts.Phones.NUMBER, // 1
					};

					String filter = "type=2" // Phone.TYPE_MOBILE
							+ " AND " + Contacts.Phones.PERSON_ID + " IN("
							+ personIDCustom + ")";
					phones = getCr().query(phoneUri, projection, filter, null,
							Contacts.Phones.NAME + " ASC");
					// Get phone numbers from all persons in the group and add to
					// array

					// Create column
					int numberColumn = phones
							.getColumnIndex(Contacts.Phones.NUMBER);

					// Add group name drop-down list
					groups += "<option value=\"" + selection + "\">"
							+ name + "</option>\n";

					// Start array for numbers
					String numbersFromGroup = "'";
					// Loop over phone numbers
					int crash2 = 0;
					while (phones.moveToNext() && (crash2 < 10000)) {
						crash2++;
						// Get phone number
						String number = phones.getString(numberColumn);
						if (number != null) {
							numbersFromGroup += number.replace("'", "\\'") + ",";

						}
					}
					phones.close();

					// Add this array to the whole array
					if (numbersFromGroup.length() > 1) {
						groupArray += numbersFromGroup.substring(0,
								numbersFromGroup.length() - 1) + "',\n";
					} else {
						groupArray += "'',\n";
					}
				}
				groupArray = groupArray.substring(0, groupArray.length() - 2);
			}

			groupMap.clear();

			// Add both strings
			ret.add(groups);
			ret.add(groupArray);
		} finally {
			if (phones != null && !phones.isClosed()) {
				phones.close();
			}
		}

		return ret;
	}

	/**
	 * Gets the image of a user if available. The image is a Bitmap. Same as
	 * Contacts.People.loadContactPhoto but scales down the bitmap to save
	 * memory.
	 * 
	 */
	public Bitmap getContactPhotoNew(String id) {
		Bitmap ret = null;
		if (id == null || id.equals("0")) {
			return ret;
		}

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// Get original image for image size
			Contacts.People.loadContactPhoto(
					context,
					Uri.withAppendedPath(Contacts.People.CONTENT_URI, id),
					0, options);

			// Try to estimate image size
			int imageHeight = options.outHeight;
			int imageWidth = options.outWidth;

			ExceptionHandler.writeInfo(context, "Image for contactid " + id
					+ ": " + imageWidth + " x " + imageHeight, null);

			if ((imageWidth == 0) || (imageHeight == 0)) {
				return ret;
			}

			// Estimate memory (estimate 16bit mode, bitmap will probably even
			// be smaller)
			int bytesPerPixel = 2;
			// Estimate in bytes
			int sampleSize = 1;
			long estimatedMemory = (imageWidth / sampleSize * bytesPerPixel)
					* (imageHeight / sampleSize);
			// Upper limit for the estimated bitmap memory
			long imgMemLimit = 24000; // bytes
			// Scale image down, if needed
			while (estimatedMemory > imgMemLimit) {
				sampleSize++;
				estimatedMemory = (imageWidth / sampleSize * bytesPerPixel)
						* (imageHeight / sampleSize);
			}

			// Load the scaled down bitmap
			options.inSampleSize = sampleSize;
			options.inJustDecodeBounds = false;
			Bitmap immutableBmp = null;
			try {
				immutableBmp = Contacts.People.loadContactPhoto(
						context,
						Uri.withAppendedPath(Contacts.People.CONTENT_URI, id),
						0, options);
			} catch (Exception e) {
				// Catch out of memory exception and log error but don't crash
				// whole app
				ExceptionHandler.writeError(context,
						"Out of memory when loading contact photo", e);
			}

			if (immutableBmp == null) {
				return null;
			}

			// Create a thumbnail of CONTACT_PHOTO_THUMBSIZE, keeping the
			// aspect ratio of the original image

			// Estimate new height and width
			int newHeight = CONTACT_PHOTO_THUMBSIZE;
			int newWidth = CONTACT_PHOTO_THUMBSIZE;

			if ((imageHeight != CONTACT_PHOTO_THUMBSIZE)
					|| (imageWidth != CONTACT_PHOTO_THUMBSIZE)) {
				if (imageHeight > imageWidth) {
					// Image is higher than wide: scale down the width
					newWidth = Math.round(imageWidth * CONTACT_PHOTO_THUMBSIZE
							/ imageHeight);
				} else if (imageHeight < imageWidth) {
					// Image is wider than high: scale down the height
					newHeight = Math.round(imageHeight * CONTACT_PHOTO_THUMBSIZE
							/ imageWidth);
				}
			}

			ret = Bitmap.createScaledBitmap(immutableBmp, newWidth, newHeight,
					true);
		} catch (Exception e) {
			ExceptionHandler.writeError(context, e);
		}

		return ret;
	}

	/**
	 * Checks whether a contact photo is available for the contact.
	 * 
	 */
	public boolean hasContactPhotoNew(String id) {
		if (id == null || id.equals("0")) {
			return false;
		}

		boolean result = false;

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// Get original image for image size
			Contacts.People.loadContactPhoto(
					context,
					Uri.withAppendedPath(Contacts.People.CONTENT_URI, id),
					0, options);

			// Try to estimate image size
			int imageHeight = options.outHeight;
			int imageWidth = options.outWidth;

			if ((imageWidth != 0) && (imageHeight != 0)) {
				result = true;
			}

		} catch (Exception e) {
			ExceptionHandler.writeError(context, e);
		}

		return result;
	}
}
