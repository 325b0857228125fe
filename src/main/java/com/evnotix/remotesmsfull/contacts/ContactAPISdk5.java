/*
 * Reads the device address book through the ContactsContract content provider and turns it into
 * flat lists. newContactList walks every contact in display-name order and, for each one with a
 * phone number, looks up its structured name and phones, adding one Contact per number to the
 * caller's vector; the "sms_cell" setting can limit this to mobile numbers. newGroupList builds an
 * HTML option list of group titles and a matching list of quoted, comma-joined mobile numbers for
 * each group. The photo methods open a contact's photo stream, either to test that it exists or to
 * decode a downsampled thumbnail. Both list methods query through the resolver given to setCr,
 * while the photo methods use the context's resolver; both list methods post progress to
 * RemoteSMS.loopHandler when it is non-null.
 */
package com.evnotix.remotesmsfull.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;

import com.evnotix.remotesmsfull.ExceptionHandler;
import com.evnotix.remotesmsfull.R;
import com.evnotix.remotesmsfull.RemoteSMS;

import java.io.InputStream;
import java.util.Vector;

public class ContactAPISdk5 extends ContactAPI{

	/**
	 * Local aliases of ContactsContract column names and values, concatenated directly into the
	 * selection strings below.
	 */
	private static String DISPLAY_NAME				= Contacts.DISPLAY_NAME;
	private static String HAS_PHONE_NUMBER 			= Contacts.HAS_PHONE_NUMBER;
	private static String CONTACT_ID 				= ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
	private static String _ID        				= Contacts._ID;
	private static String NUMBER					= ContactsContract.CommonDataKinds.Phone.NUMBER;
	private static String TYPE 						= ContactsContract.CommonDataKinds.Phone.TYPE;
	private static String LABEL						= ContactsContract.CommonDataKinds.Phone.LABEL;
	private static String TYPE_MOBILE				= String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);

	private static String TITLE 					= ContactsContract.Groups.TITLE;
	private static String GROUP_ROW_ID				= ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID;
	private static String GROUP_SOURCE_ID			= ContactsContract.CommonDataKinds.GroupMembership.GROUP_SOURCE_ID;
	private static String MIMETYPE					= ContactsContract.Data.MIMETYPE;
	private static String CONTENT_ITEM_TYPE			= ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE; // "vnd.android.cursor.item/group_membership"
	
	/**
	 * Resolver for the list queries; it stays null until setCr is called, and the list methods
	 * dereference it without a check.
	 */
	private ContentResolver cr;

	@Override
	public ContentResolver getCr()
	{
		return cr;
	}

	@Override
	public void setCr(ContentResolver cr)
	{
		this.cr = cr;
	}

	/**
	 * Returns the URI to query contacts
	 * @return URI of the contacts table
	 */
	private Uri getContactsContentUri()
	{
		return Uri.parse("content://com.android.contacts/contacts");
	}

	/**
	 * Returns URL to get phone numbers
	 * @return URL data contact phones
	 */
	public Uri getPhoneContentUri()
	{
		return Uri.parse("content://com.android.contacts/data/phones");
	}

	/**
	 * Returns URL to get groups of contacts
	 * @return URI of the groups table
	 */
	public Uri getGroupsContentUri()
	{
		return Uri.parse("content://com.android.contacts/groups");
	}
	
	/**
	 * Generic data table; newGroupList filters it by the group-membership mimetype to find a
	 * group's members.
	 */
	public Uri getDataContentUri()
	{
		return Uri.parse("content://com.android.contacts/data");
	}
	
	
	/**
	 * Fills the given vector in place; setSize pads it with nulls to the phone count, entries are
	 * inserted ahead of those nulls, and the trailing nulls are stripped at the end. Every cursor
	 * still open is closed in the finally block, even when an exception escapes.
	 */
	@Override
	public void newContactList(Vector<Contact> contacts) throws Exception
	{	
		Cursor cur		= null;
		Cursor pCur		= null;
		Cursor nameCur	= null;
		
		try
		{
			String id;
			String firstname = "";
			String lastname = "";
			String name = "";
			String title = "";
			int n=1, count, numberCount;
			
			cur = cr.query(getContactsContentUri(), 
							 null, 
			                 null, 
			                 null, 
			                 DISPLAY_NAME + " COLLATE LOCALIZED ASC");

			
			/*
			 * Start parsing results
			 */
	        if(cur.getCount() > 0)
        	{
	        	count = cur.getCount();
        		
        		/*
        		 * Count the phone numbers first, so the vector can be sized in advance
        		 */
        		String where = CONTACT_ID + " <> -1";
        		
            	// Uses the same optional mobile-only filter as the per-contact query further down,
            	// so the pre-count matches the rows that can be added.
            	if(mySettings.getBoolean("sms_cell", false))
            	{
            		where += " AND "+TYPE+"="+TYPE_MOBILE;
            	}
        		
        		pCur = cr.query(getPhoneContentUri(), 
        				        null, 
        				        where, 
        				        null, 
        				        null);
        		
               	numberCount = pCur.getCount();
               	pCur.close();
               	// Example: numberCount 5 and three accepted numbers give
               	// [c0,c1,c2,null,null,null,null,null], because add(index, c) inserts and shifts
               	// the tail rather than replacing a slot; the strip loop then leaves size 3.
               	contacts.setSize(numberCount);
               	
               	ExceptionHandler.writeInfo(context,"Starting to parse contacts, exspecting  "+numberCount+" results",null);
               	ExceptionHandler.writeInfo(context,"Memory available: "+Runtime.getRuntime().freeMemory()+" of "+Runtime.getRuntime().totalMemory(),null);

               	int added = 0;
                   	
    			/*
    			 * For each contact with a phone number, get other informations
    			 */
            	while (cur.moveToNext()) 
            	{
	    			// Progress text looks like "<parsing_contacts> (3 / 120)"; n counts every
	    			// contact row, including rows without a phone.
	    			if(RemoteSMS.loopHandler!=null)
		    		{
		    			Message msg = new Message();
		    			msg.what = 2;
		    			Bundle data = new Bundle();
		    			data.putString("info",context.getString(R.string.parsing_contacts)+" ("+
		    					       n+" / "+count+")");
		    			msg.setData(data);
		    			RemoteSMS.loopHandler.sendMessage(msg);
		    		}
		    		n++;

					// The flag is read as a string and parsed, so a null or non-numeric value
					// throws NumberFormatException out of the whole method.
					if (Integer.parseInt(cur.getString(cur.getColumnIndex(HAS_PHONE_NUMBER))) > 0)
                    { 
						
						// Reset the name fields for each contact so values from the previous
						// contact never carry over when no name row exists.
						id = cur.getString(cur.getColumnIndex(_ID));
						firstname = "";
						lastname = "";
						name = "";
						title = "";
						
						String whereName = ContactsContract.Data.MIMETYPE +
								   " = ? AND " + 
								   ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + 
								   " = " + id;
								    
						// The mimetype is bound as a parameter, while the id is concatenated; only
						// the first structured-name row, ordered by given name, is used.
						String[] whereNameParams = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
						nameCur = cr.query(ContactsContract.Data.CONTENT_URI, 
										   null,
			   			                   	whereName, 
			   			                   	whereNameParams, 
								   			ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
						
						if (nameCur.moveToNext()) 
						{
							firstname = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
							lastname = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
			    			name = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
			    			title = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX));
				    	}
						nameCur.close();
							
			            // Phones for this contact only, with the same optional mobile filter as
			            // the count query.
			            String where1 = CONTACT_ID + " = "+id;
			            
		            	if(mySettings.getBoolean("sms_cell", false))
		            	{
		            		where1 += " AND "+TYPE+"="+TYPE_MOBILE;
		            	}
                    	
                       	pCur = cr.query(getPhoneContentUri(), 
                       			        null, 
                       			        where1, 
                       			        null, 
                       			        null);
                       	
                    	/*
         				 * One Contact entry per phone number of this contact
                    	 */
         				while (pCur.moveToNext()) 
         				{
         					// Every phone row becomes its own Contact, with the contact's name
         					// fields copied into each one.
         					Contact c = new Contact();
         					
                			c.id = Long.valueOf(id);

                			c.name = name != null ? name : "";
                			// Line breaks and single quotes become spaces, so names and titles
                			// never contain either character.
                			c.name = c.name.replace("\n", " ").replace("'"," ");

                			c.firstname = firstname != null ? firstname : "";
                			c.lastname = lastname != null ? lastname : "";
                			
                			c.title = title != null ? title : "";
                			c.title = c.title.replace("\n", " ").replace("'"," ");
                			
         					// Fallback for a blank display name: given "Ann" and family "Lee" give
         					// "Ann Lee", and two empty parts give a single space. The replace is
         					// repeated afterwards because the first and last names were never
         					// cleaned.
         					if (c.name.trim().equals(""))
         					{
         						c.name = c.firstname+" "+c.lastname;
         					}                			

                			c.name = c.name.replace("\n", " ").replace("'"," ");

                			// getPhoneType's text is wrapped in brackets; a null result becomes
                			// "[null]", which the next check rejects.
                			c.type = "["+ 
                					getPhoneType(pCur.getInt(pCur.getColumnIndex(TYPE)), 
                							pCur.getString(pCur.getColumnIndex(LABEL)))+"]";
                			c.number = pCur.getString(pCur.getColumnIndex(NUMBER));
                			
                			// Drops ids of zero or less, null numbers and unresolved types.
                			if(c.id > 0 && c.name != null && c.number != null && c.type != null && !c.type.equals("[null]"))
                			{
	                    		/*
	                    		 * Insert in front of the pre-sized null slots; leftover nulls are removed afterwards
	                    		 */
	                    		if (added < numberCount)
	                    		{
	                    			contacts.add(added++,c);
	                    		}
	                    		else {
	                    			contacts.add(c);
	                    		}
                			}
         				}
         				pCur.close();
                    }
                }
           	}

            //remove the null values (if there is any) from the end of the vector
            while(contacts.size() > 0 && contacts.get(contacts.size()-1) == null)
            {
            	contacts.remove(contacts.size()-1);
            }
            
            
			ExceptionHandler.writeInfo(context,"Done parsing "+contacts.size()+" contacts",null);
			ExceptionHandler.writeInfo(context,"Memory available: "+Runtime.getRuntime().freeMemory()+" of "+Runtime.getRuntime().totalMemory(),null);

        }
        finally {
	     // pCur and nameCur are reassigned on every iteration, so only the most recent ones can
	     // still be open here.
	     if(cur != null)
	     {
	    	 if(!cur.isClosed())
	    		 cur.close();
	     }
	     if(pCur != null)
	     {
	    	 if(!pCur.isClosed())
	    		 pCur.close();
	     }
	     if(nameCur != null)
	     {
	    	 if(!nameCur.isClosed())
	    		 nameCur.close();
	     }
        }
        
	}
	
	/**
	 * Returns two strings. Element 0 holds option tags whose value is the 1-based position in
	 * title order, not the group id. Element 1 holds one line per group, in the same order, such
	 * as '555-1,555-2' or '' for a group without numbers.
	 */
	@Override
	public Vector<String> newGroupList() throws Exception
	{
		StringBuffer groups 	= new StringBuffer();
		StringBuffer groupArray = new StringBuffer();
		Cursor cursor 			= null;
		Cursor cursor2		 	= null;
		Cursor pCur				= null;
		
		try
		{
			cursor = getCr().query(getGroupsContentUri(),
					    null, 
						null, 
						null,
						TITLE+" ASC");
	
			String groupName;
			int groupID;
			String newEntries;
			int count;
			int n=1;
			
			for(int i=1;cursor.moveToNext();i++)
			{
				/* 
				 * Report progress to the loading screen
				 */
				count = cursor.getCount();
				// count is the group total, re-read on every pass.
				if(RemoteSMS.loopHandler != null)
				{
					Message msg = new Message();
					msg.what = 2;
					Bundle data = new Bundle();
					data.putString("info",context.getString(R.string.parsing_groups)+" ("+
							       n+" / "+count+")");
					msg.setData(data);
					RemoteSMS.loopHandler.sendMessage(msg);
				}
				n++;
				
				
				groupName = 	cursor.getString(cursor.getColumnIndex(TITLE));
				groupID = 		cursor.getInt(cursor.getColumnIndex(_ID));
				
				groups.append(
					"<option value=\""+i+"\">"+groupName+"</option>\n");
				
				// Members are the group-membership rows whose row id or source id equals this
				// group's _ID.
				cursor2 = getCr().query(
					    		getDataContentUri(), 
					    		new String[] { CONTACT_ID }, 
					    		"("+GROUP_ROW_ID+"="+groupID+
					    		" OR "+GROUP_SOURCE_ID+"="+groupID+
					    		") AND "+MIMETYPE+"='"+CONTENT_ITEM_TYPE+"'", 
					    		null,
					    		"DISPLAY_NAME");
				
				int idIndex = cursor2.getColumnIndex(CONTACT_ID);
				// crash caps each group at 10000 member rows.
				int crash = 0;
				
				// Starts with the opening quote; each number is appended with its single quotes
				// escaped as \' and followed by a comma.
				newEntries = "'";
				
				while(cursor2.moveToNext() && crash < 10000)
				{
					crash++;
			        int contactID = cursor2.getInt(idIndex);
			        // Unlike newContactList, the mobile-only filter is always applied here,
			        // whatever the setting.
			        String where1 = CONTACT_ID+" = "+contactID+
			        " AND "+TYPE+"="+TYPE_MOBILE;
			        
			        pCur = cr.query(getPhoneContentUri(), 
			        				 null, 
			        				 where1, 
			        				 null, 
			        				 null);
			        
	 				while (pCur.moveToNext()) 
	 				{
	 					String num = pCur.getString(pCur.getColumnIndex(NUMBER));
	 					if(num != null)
	 						newEntries+= num.replace("'","\\'")+",";
	 				}
	 				pCur.close();
				}
				cursor2.close();
				
				// A length above 1 means at least one number follows the quote; the substring
				// drops the final comma before the closing quote is added.
				if(newEntries.length() > 1)
				{
					groupArray.append(
							newEntries.substring(0, newEntries.length()-1)+"',\n");
				}
				else {
					groupArray.append("'',\n");
				}
			}
		}
		finally {
	     if(cursor != null)
	     {
	    	 if(!cursor.isClosed())
	    		 cursor.close();
	     }
	     if(cursor2 != null)
	     {
	    	 if(!cursor2.isClosed())
	    		 cursor2.close();
	     }
	     if(pCur != null)
	     {
	    	 if(!pCur.isClosed())
	    		 pCur.close();
	     }
		}
		
		// strip the trailing ",\n" of the last entry
		String groupArrayResult = groupArray.length() >= 2 ?
				groupArray.toString().substring(0, groupArray.length()-2) : "";
		
		Vector<String> ret = new Vector<String>();
		ret.add(groups.toString());
		ret.add(groupArrayResult);
		return ret;
	}
	
	/**
	 * Null or "0" ids return false with no query. Otherwise a non-null photo stream means true,
	 * and it is closed at once. Any exception, including a non-numeric id, is logged and gives
	 * false.
	 */
	@Override
	public boolean hasContactPhotoNew(String id) throws Exception
	{
		if(id == null)
			return false;
		
		if("0".equals(id))
			return false;
		
		boolean ret = false;
		
		try
		{
			Uri person = ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.parseLong(id));
			InputStream is = Contacts.openContactPhotoInputStream(
					context.getContentResolver(),
					person);
			
			if(is != null)
			{
				is.close();
				ret = true;
			}
		} catch (Exception e) {
			ExceptionHandler.writeError(context, e);
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Decodes in two passes, first for bounds and then a sampled decode. It scales the result to
	 * the thumb size and returns null for null or "0" ids, missing photos, failed decodes and
	 * exceptions.
	 */
	@Override
	public Bitmap getContactPhotoNew(String id) throws Exception
	{
		if(id == null)
		{
			return null;
		}
		
		if("0".equals(id))
		{
			return null;
		}
		
		try
		{
			Uri person = ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.parseLong(id));
			InputStream is = Contacts.openContactPhotoInputStream(
							context.getContentResolver(),
							person);
			
			Bitmap bitmap = null;
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			
			// The bounds-only pass fills outWidth and outHeight without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, options);
			int height = options.outHeight;
			int width = options.outWidth;
			
			ExceptionHandler.writeInfo(context, "Image for contactid "+id+": "+width+" x "+height, null);

			/*
			 * No image available, return null
			 */
			if(width == 0 || height == 0)
			{
				if(is != null) is.close();
				return null;
			}
			
			// div is the smallest integer with (width/div)*2*(height/div) at or below MAX_SIZE. A
			// 96 x 96 photo gives 18432, so div stays 1; a 200 x 200 photo gives 80000 at div 1
			// and 20000 at div 2.
			int MAX_SIZE = 24000;
			int div = 1;
			
			// pick a sample size that keeps the decoded image under MAX_SIZE
			while(width / div * 2 * (height / div) > MAX_SIZE)
			{
				div++;
			}
			
			options.inSampleSize = div;
			options.inJustDecodeBounds = false;
			
			// The bounds pass has consumed the stream, so it is closed and reopened for the real
			// decode.
			is.close();
			
			try
			{
				is = Contacts.openContactPhotoInputStream(
								context.getContentResolver(),
								person);
				bitmap = BitmapFactory.decodeStream(is, null, options);
				is.close();
			}
			catch (Exception e) {
				// Exceptions from the second decode are logged only, which leaves bitmap null for
				// the check below.
				ExceptionHandler.writeError(context, "Out of memory when loading contact photo", e);
			}

			/*
			 * Something went wrong loading the image from the file
			 */
			if(bitmap == null)
			{
				return null;
			}
			
			/*
			 * Scale the image to fit 96 x 96, keeping the aspect ratio
			 */
			int newHeight = CONTACT_PHOTO_THUMBSIZE;
			int newWidth = CONTACT_PHOTO_THUMBSIZE;
			
			// The ratio comes from the original dimensions, not the sampled bitmap. With a thumb
			// size of 96, a 200 x 100 photo gives 96 x 48. Integer division runs before
			// Math.round, and a square photo of any other size stays at thumb size on both sides.
			if(height == CONTACT_PHOTO_THUMBSIZE && width == CONTACT_PHOTO_THUMBSIZE)
			{
				newHeight = CONTACT_PHOTO_THUMBSIZE;
				newWidth = CONTACT_PHOTO_THUMBSIZE;
			}
			else if(height > width)
			{
				newWidth = Math.round(width * CONTACT_PHOTO_THUMBSIZE / height);
			}
			else if(height < width)
			{
				newHeight = Math.round(height * CONTACT_PHOTO_THUMBSIZE / width);
			}
			
			// The scaled copy is returned with filtering on; the sampled bitmap is not kept.
			return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

		} catch (Exception e) {
			ExceptionHandler.writeError(context, e);
		}
		return null;
	}

}
