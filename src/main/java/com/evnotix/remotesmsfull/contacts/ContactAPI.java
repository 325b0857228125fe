package com.evnotix.remotesmsfull.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.evnotix.remotesmsfull.R;

import java.util.Vector;

public abstract class ContactAPI {

	public static final int CONTACT_PHOTO_THUMBSIZE = 96; // px

	protected static Context context;
	protected static SharedPreferences mySettings;
	private static ContactAPI api = null;

	public static ContactAPI getAPI(Context applicationContext,
			SharedPreferences sharedPreferences) {
		context = applicationContext;
		mySettings = sharedPreferences;

		if (api == null) {
			if (Integer.parseInt(Build.VERSION.SDK) >= 5)
				api = new ContactAPISdk5();
			else
				api = new ContactAPISdk3();
		}
		return api;
	}

	/**
	 * 
	 * @param type
	 *            Types from ContactsContract.CommonDataKinds.Phone.TYPE_xxx can
	 *            be used as type
	 * @param tempLabel
	 *            Custom label, not used if type != 0
	 * @return Phone type as string
	 */
	String getPhoneType(int type, String tempLabel) throws Exception {
		String typeName = " ";
		if (tempLabel == null) {
			tempLabel = "";
		}
		switch (type) {
		case Phone.TYPE_CUSTOM: {
			typeName = tempLabel;
			break;
		}
		case Phone.TYPE_HOME: {
			typeName = context.getString(R.string.type_home);
			break;
		}
		case Phone.TYPE_MOBILE: {
			typeName = context.getString(R.string.type_mobile);
			break;
		}
		case Phone.TYPE_WORK: {
			typeName = context.getString(R.string.type_work);
			break;
		}
		case Phone.TYPE_FAX_WORK: {
			typeName = context.getString(R.string.type_fax_work);
			break;
		}
		case Phone.TYPE_FAX_HOME: {
			typeName = context.getString(R.string.type_fax_home);
			break;
		}
		case Phone.TYPE_PAGER: {
			typeName = context.getString(R.string.type_pager);
			break;
		}
		case Phone.TYPE_OTHER: {
			typeName = context.getString(R.string.type_other);
			break;
		}
		}
		return typeName;
	}

	/**
	 * Checks whether a contact photo is available for the contact.
	 * 
	 */
	public boolean hasContactPhoto(String id) throws Exception {
		return api.hasContactPhotoNew(id);
	}

	/**
	 * Gets the image of a user if available. The image is a Bitmap.
	 * 
	 */
	public Bitmap getContactPhoto(String id) throws Exception {
		return getContactPhotoNew(id);
	}

	public abstract boolean hasContactPhotoNew(String id) throws Exception;

	public abstract Bitmap getContactPhotoNew(String id) throws Exception;

	// If the query result limit is reached, the result will be truncated.
	public abstract Vector<String> newGroupList() throws Exception;

	public abstract void newContactList(Vector<Contact> outputObjectVector)
			throws Exception;

	public abstract ContentResolver getCr();

	public abstract void setCr(ContentResolver cr);
}
