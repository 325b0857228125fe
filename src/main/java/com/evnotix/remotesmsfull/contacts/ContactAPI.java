package com.evnotix.remotesmsfull.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;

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
		case 0: {
			// Was ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM
			typeName = tempLabel;
			break;
		}
		case 1: {
			typeName = context.getString(R.string.type_home);
			break;
		}
		case 2: {
			typeName = context.getString(R.string.type_mobile);
			break;
		}
		case 3: {
			typeName = context.getString(R.string.type_work);
			break;
		}
		case 4: {
			typeName = context.getString(R.string.type_fax_work);
			break;
		}
		case 5: {
			typeName = context.getString(R.string.type_fax_home);
			break;
		}
		case 6: {
			typeName = context.getString(R.string.type_pager);
			break;
		}
		case 7: {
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
	};

	public abstract boolean hasContactPhotoNew(String id) throws Exception;

	public abstract Bitmap getContactPhotoNew(String id) throws Exception;

	// If the query result limit is reached, the result will be truncated.
	public abstract Vector<String> newGroupList() throws Exception;

	public abstract void newContactList(Vector<Contact> outputObjectVector)
			throws Exception;

	public abstract ContentResolver getCr();

	public abstract void setCr(ContentResolver cr);
}
