/*
 * Serves the phone-hosted web interface for text messages. It maps asset requests to files under
 * the app data folder and builds HTML, RSS and print pages by filling {placeholder} templates with
 * message and contact data from the service. Asset files are copied on first request from raw app
 * resources or contact photos. getResponse is the entry point: it reads the form parameters, gates
 * the request on checkSession, which stores client IPs in a caller-owned session list, and then
 * runs one action in a fixed priority order. Templates come from getOrCreateFile with an empty
 * folder and are read fully by stream2string; most HTML results pass through getTrans last.
 */
package com.evnotix.remotesmsfull;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.evnotix.remotesmsfull.contacts.Contact;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

public class ServerFiles {
	/**
	 * Taken from the service at construction and used for resources, settings and date formatting.
	 */
	Context context;
	MyService myService;

	/**
	 * The service's context must already be set, because it is copied here once.
	 */
	public ServerFiles(MyService myService){
		this.myService = myService;
		this.context = myService.context;
	}
	
	/**
	 * Replaces every {key} from the static translation map with its value, then the three setting
	 * placeholders. Because translations run first, a translated value that contains {sound} is
	 * also resolved. If the map is null, only the settings are filled in.
	 */
	public String getTrans(String html){
		if(MyService.trans != null){
			Iterator<String> it = MyService.trans.keySet().iterator();
			while(it.hasNext()){
				String key = it.next();
				html = html.replace("{"+key+"}", MyService.trans.get(key));
			}
		}
		
		//replace standard options
		SharedPreferences mySettings = PreferenceManager.getDefaultSharedPreferences(context);
		// Booleans become "1"/"0" for the page script; sound and threads default to on, and the
		// item limit defaults to 50.
		html = html.replace("{sound}", (mySettings.getBoolean("sms_sounds", true))?"1":"0");
		html = html.replace("{threads}", (mySettings.getBoolean("sms_threads", true))?"1":"0");
		html = html.replace("{#web_maxitems}", String.valueOf(mySettings.getInt("maxitems", 50)));
		
		return html;
	}
	
	InputStream getOrCreateContactPhoto(String filename, String foldername, int extLen){
		try{
			// The person ID is the text after "contact_" minus a four-character extension:
			// "/contact_123.png" gives "123.png" and then "123".
			String personID = filename.substring(filename.indexOf("contact_") + 8);
			personID = personID.substring(0,personID.length() -4);
			// When the folder check succeeds, the PNG is cached on disk and reused; otherwise it
			// is rendered in memory on every request.
			if(myService.checkDefaultFolders(foldername)){
				//1) check if data file exists, if not, create
				File outfile = new File(RemoteSMS.DATAPATH.getAbsolutePath() + "/" + foldername + filename);
				// Rejects names that resolve outside the folder, such as "/../x", before anything
				// is written.
				if(!isInsideFolder(new File(RemoteSMS.DATAPATH.getAbsolutePath() + "/" + foldername), outfile)){
					return null;
				}
				// Written only once, so an existing file is served unchanged even if the contact's
				// photo has changed since.
				if(!outfile.exists()){
					Bitmap bMap = myService.getContactPhoto(personID);
					// With no photo, nothing is written; the FileInputStream below then throws,
					// which is logged, and null is returned.
					if(bMap != null){
						ByteArrayOutputStream bos = new ByteArrayOutputStream( );
						// PNG is lossless, so the quality argument of 80 has no effect on the
						// output.
						bMap.compress( Bitmap.CompressFormat.PNG, 80, bos );
						InputStream is = new ByteArrayInputStream(bos.toByteArray());
						if(is != null){
							OutputStream os = new FileOutputStream(outfile);
							try {
								byte[] buffer = new byte[1024];
								int length;
								while ((length = is.read(buffer)) > 0) {
									os.write(buffer, 0, length);
								}
								os.flush();
							} catch (IOException e) {
								// Removes the partly written file so the next request recreates it
								// instead of serving a truncated copy; rethrowing reaches the
								// outer catch, which returns null.
								outfile.delete();
								throw e;
							} finally {
								os.close();
								is.close();
							}
						}
					}
				}
				//2) return file
				return new FileInputStream(outfile);
			}else{
				//only give back contact Photo, No default Folder to store in
				Bitmap bMap = myService.getContactPhoto(personID);
				if(bMap != null){
					ByteArrayOutputStream bos = new ByteArrayOutputStream( );
					bMap.compress( Bitmap.CompressFormat.PNG, 80, bos );
					return new ByteArrayInputStream(bos.toByteArray());
				}
			}

		}catch (Exception e) {
			// Every failure is logged and ends in null; callers that pass the result to
			// stream2string then get a NullPointerException.
			ExceptionHandler.writeError(context, e);
		}
		return null;
	}

	/**
	 * The file name is also the raw resource name: the leading slash and extLen trailing
	 * characters are cut off. So "/index.htm" with extLen 4 gives "index", and "/app.js" with
	 * extLen 3 gives "app".
	 */
	InputStream getOrCreateFile(String filename, String foldername, int extLen){
		try{
			if(myService.checkDefaultFolders(foldername)){
				//1) check if data file exists, if not, create
				File outfile = new File(RemoteSMS.DATAPATH.getAbsolutePath() + "/" + foldername + filename);
				if(!isInsideFolder(new File(RemoteSMS.DATAPATH.getAbsolutePath() + "/" + foldername), outfile)){
					return null;
				}
				if(!outfile.exists()){
					String resName = filename.substring(1, filename.length() - extLen);
					// getIdentifier returns 0 when no raw resource has that name, so the test
					// below skips the copy.
					int res = context.getResources().getIdentifier(resName, "raw", "com.evnotix.remotesmsfull");
					// With no matching resource, no file is created; the FileInputStream
					// afterwards throws, and null is returned.
					if(res > 0){
						InputStream is = context.getResources().openRawResource(res);
						if(is != null){
							OutputStream os = new FileOutputStream(outfile);
							try {
								byte[] buffer = new byte[1024];
								int length;
								while ((length = is.read(buffer)) > 0) {
									os.write(buffer, 0, length);
								}
								os.flush();
							} catch (IOException e) {
								outfile.delete();
								throw e;
							} finally {
								os.close();
								is.close();
							}
						}
					}				
				}
				//2) return file
				return new FileInputStream(outfile);
			}else{
				//only give back resource, No default Folder to store in
				String resName = filename.substring(1, filename.length() - extLen);
				// Without a storable folder, the resource stream is returned directly and nothing
				// is cached.
				int res = context.getResources().getIdentifier(resName, "raw", "com.evnotix.remotesmsfull");
				if(res > 0){
					return context.getResources().openRawResource(res);
				}
			}
		}catch (Exception e) {
			ExceptionHandler.writeError(context, e);
		}
		return null;
	}

	/**
	 * Compares canonical paths, which resolves ".." and symbolic links. The separator suffix makes
	 * "/data/image2/x" fail against base "/data/image", which a bare prefix test would accept.
	 */
	private static boolean isInsideFolder(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.equals(basePath) || filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}

	/**
	 * Each extLen is the length of the extension including its dot: ".png" is 4 and ".js" is 3.
	 */
	public InputStream getImage(String uri){
		return getOrCreateFile(uri,"image/", 4);
	}

	public InputStream getJS(String uri){
		return getOrCreateFile(uri,"js/", 3);
	}

	public InputStream getCSS(String uri){
		return getOrCreateFile(uri,"css/", 4);
	}

	public InputStream getSWF(String uri){
		return getOrCreateFile(uri,"swf/", 4);
	}

	public InputStream getMP3(String uri){
		return getOrCreateFile(uri,"mp3/", 4);
	}

	public InputStream getContactPhoto(String uri){
		return getOrCreateContactPhoto(uri,"contacts/", 4);
	}
	
	
	/**
	 * Dispatches one web request. Parameters are read first; then the login, send, status,
	 * history, RSS, print, delete, new-message check, conversation, reload and index branches are
	 * tried in that order. The first branch that matches returns.
	 */
	public String getResponse(String uri, Properties parms, String remoteIP, Vector<String> session) throws Exception{
		String numbers = "";
		String text = "";
		String sms_pass = "";
		String showSMS = "";
		String showConversation = "";
		String reloadConversation = "";
		String checkHistory = "";
		String delete = "";
		String rss = "";
		String deleteThread = "";
		String printThread = "";
		String printMessage = "";
		String phoneStatus = "";
		boolean draft = false;
		// Unrecognized parameters are ignored, and absent ones stay empty, which every branch
		// treats as not requested.
		if (parms.size()>0){
			Enumeration<?> e = parms.propertyNames();
			while (e.hasMoreElements()){
				String item = (String) e.nextElement();
				String value = parms.getProperty(item);		
				// Only the numbers are trimmed; the text is sent exactly as received.
				if(item.equals("numbers"))
					numbers = value.trim();
				else if(item.equals("text"))
					text = value;
				else if(item.equals("sms_pass"))
					sms_pass = value;
				else if(item.equals("showSMS"))
					showSMS = value;
				else if(item.equals("showConversation"))
					showConversation = value;
				else if(item.equals("reloadConversation"))
					reloadConversation = value;
				else if(item.equals("checkHistory"))
					checkHistory = value;
				else if(item.equals("deleteThread"))
					deleteThread = value;
				else if(item.equals("delete"))
					delete = value;
				else if(item.equals("rss"))
					rss = value;
				else if(item.equals("printThread"))
					printThread = value;
				else if(item.equals("printMessage"))
					printMessage = value;
				else if(item.equals("phoneStatus"))
					phoneStatus = value;
				else if(item.equals("draft")){
					// Only the exact value "1" marks the message as a draft.
					if(value.equals("1")){
						draft = true;
					}else{
						draft = false;
					}
				}
			}
		}
		//check pass
		if(!sms_pass.equals("") && checkSession(sms_pass, remoteIP, session))
		{
			// A request with a password that checkSession accepts only logs in and returns "1"; it
			// does not also run another action.
			return "1";
		}
		else if(!checkSession(sms_pass, remoteIP, session)){
			// Reached for an empty password from an IP not in the session, or for any non-matching
			// password even from a known IP. A non-empty password is checked twice here, with the
			// same result both times.
			return getTrans(stream2string(getOrCreateFile("/pass.htm", "", 4)));
		}
		
		//new text message
		else if(numbers.length() > 0 && text.length() > 0){
			ArrayList<String> numbersCollection = new ArrayList<String>();
			// The pipe is escaped because split takes a regular expression.
			String[] separated = numbers.split("\\|");
			for(int i =0; i < separated.length ; i++){
				// Entries of one character or less after trimming are dropped, but kept entries
				// are not trimmed: "123|  |4" sends only to "123".
				if(separated[i].trim().length() > 1){
					numbersCollection.add(separated[i]);
				}
			}
			myService.sendSMS(numbersCollection, text, draft);
			return "1";
		}else if(phoneStatus.equals("1")){
			return myService.getBatteryAndSignalStrength();
		}else{
			StringBuffer contacts = new StringBuffer();
			StringBuffer mycontacts = new StringBuffer();

			//all contacts
			Vector<Contact> cv = myService.getContacts();

			try{
				if(showSMS.equals("1")){
					//only SMS History -- via XML/HTM
					Vector<Message> mv = myService.getSMS();
					return getTrans(parseHistory(mv, cv));
				}
			} catch (Exception e) {
				ExceptionHandler.writeError(context, e);
				// A history failure is logged and yields an empty reply rather than an error page.
				return "";
			}

			// RSS and print output are returned without getTrans, so translation keys in those
			// templates stay unreplaced.
			if(rss.equals("1")){
				// rss feed
				Vector<Message> mv = myService.getSMS();
				return createRSS(mv, cv);
			}else if(!printMessage.equals("")){
				Vector<Message> mv = myService.getMessage(printMessage);
				return print(mv,cv);
			}else if(!printThread.equals("")){
				Vector<Message> mv = myService.getConversation(printThread);
				return print(mv,cv);
			}

			//delete
			try{
				// Deletion runs only when the sms_delete setting is on (default off); otherwise
				// the request falls through to later branches. A non-numeric ID throws and yields
				// "0".
				if(!delete.equals("") && myService.mySettings.getBoolean("sms_delete", false)){
					myService.deleteMessage(Integer.parseInt(delete));
					return "1";
				}
				else if(!deleteThread.equals("") && myService.mySettings.getBoolean("sms_delete", false)){
					myService.deleteThread(Integer.parseInt(deleteThread));
					return "1";
				}
			} catch (Exception e) {
				return "0";
			}

			if(checkHistory.equals("1")){
				//check for new messages
				return myService.checkForNewSMS();
			}

			try{
				if(!showConversation.equals("")){
					// A non-numeric ID throws into the catch below; zero or a negative value skips
					// to the next branch.
					if(Integer.parseInt(showConversation) > 0){
						String temp = stream2string(getOrCreateFile("/conversation.htm", "", 4));
						//Conversation -- via XML/HTM
						Vector<Message> mv = myService.getConversation(showConversation);
						if(mv.size() == 0){
							// An empty conversation is turned into the same error reply as a
							// missing one.
							throw new Exception();
						}
						// The name and number for the whole page come from the first message of
						// the thread.
						String displayName = myService.parseNumberToName(cv, mv.get(0));
						temp = temp.replace("{conversation}", parseConversation(mv, cv));
						temp = temp.replace("{name}", displayName);
						// {#name} is meant for a quoted script string: single quotes get
						// backslashes and double quotes are dropped, so O'Neil becomes O\'Neil.
						temp = temp.replace("{#name}", displayName.replace("'", "\\'").replace("\"", ""));
						temp = temp.replace("{tid}", showConversation);
						temp = temp.replace("{count}", String.valueOf(mv.size()));
						temp = temp.replace("{number}", mv.get(0).address);
						//check options
						if(myService.mySettings.getBoolean("sms_delete", false)){
							// The thread delete button is only inserted when deletion is enabled.
							temp = temp.replace("{thread_delete}", stream2string(getOrCreateFile("/thread_delete.htm", "", 4)));
						}else{
							temp = temp.replace("{thread_delete}", "");
						}
						if(myService.mySettings.getBoolean("sms_print", true)){
							temp = temp.replace("{style_print}", "block");
						}else{
							temp = temp.replace("{style_print}", "none");
						}
						temp = temp.replace("{showConversation}", showConversation);
						return getTrans(temp);
					}
				}
			} catch (Exception e) {
				ExceptionHandler.writeError(context, "Could not find conversation", e);
				return "Error: Could not find conversation";
			}

			try{
				// Returns just the message items without the page frame, so the page can replace
				// its list in place.
				if(!reloadConversation.equals("")){
					if(Integer.parseInt(reloadConversation) > 0){
						//Conversation -- via XML/HTM only information to add
						Vector<Message> mv = myService.getConversation(reloadConversation);

						if(mv.size() == 0){
							throw new Exception();
						}
						return getTrans(parseConversation(mv, cv));
					}
				}
			} catch (Exception e) {
				ExceptionHandler.writeError(context, e);
				return "";
			}

			//read current index and plug in variables and parse the result
			String html = stream2string(getOrCreateFile("/index.htm", "", 4));

			//contacts object [a,b,... ] for autotext 
			for( int i=0; i < cv.size(); i++ )
			{
				try {
					// The autocomplete value is the number stripped of dashes, spaces and
					// parentheses, so "(012) 34-5" becomes "012345".
					String s = replaceJS(cv.get(i).number).replace("-", "").replace(" ", "").replace(")","").replace("(", "");
					// Each entry is a single-quoted script string followed by a comma. The Java
					// literal produces "<\/span>" so the closing tag inside a script string cannot
					// end an enclosing script element.
					String st = "\n'" + s + "<span class=\"informal\"> (" + replaceJS(cv.get(i).name) + ") " + replaceJS(cv.get(i).type) + "<\\/span>',";
					contacts.append(st);
					// The select list shows the unstripped number.
					mycontacts.append("<option value=\"" + cv.get(i).number + "\">" + cv.get(i).name + " (" + cv.get(i).number + ") " + cv.get(i).type + "</option>\n");
				} catch (Exception e) {
					// A contact that fails to format is logged and skipped, and the rest of the
					// list is still built.
					ExceptionHandler.writeError(context, "Can't parse contact #" + i, e);
				}
			}
			String result = contacts.toString();
			String result2 = mycontacts.toString();
			if(result.length() > 1){
				// Removes the trailing comma after the last entry so the array literal ends
				// cleanly: "\n'1',\n'2'," becomes "\n'1',\n'2'".
				result = result.substring(0, contacts.length() - 1);
			}
			html = html.replace("{contacts}", result);
			html = html.replace("{mycontacts}", result2);
			//extra functions
			html = html.replace("{sms_multi}", (myService.mySettings.getBoolean("sms_multi", false))?"true":"false");
			html = html.replace("{sms_group}", (myService.mySettings.getBoolean("sms_group", true))?"block":"none");

			html = html.replace("{groups}", myService.groups);
			html = html.replace("{groupArray}", myService.groupArray);

			return getTrans(html);
		}
	}
	/**
	 * Makes text fit inside a single-quoted script string: "it's\nok" becomes "it\'s ok".
	 */
	public String replaceJS(String in){
		return in.replace("'", "\\'").replace("\n", " ");
	}

	/**
	 * Fills one copy of the item template per message and inserts them all into the outline. The
	 * buffer starts with a space, so {print} is replaced even when there are no messages.
	 */
	String print(Vector<Message> mv, Vector<Contact> cv) throws Exception{
		String outline = stream2string(getOrCreateFile("/print_outline.htm", "", 4));
		StringBuffer items = new StringBuffer();
		items.append(" ");
		String itemTemp = stream2string(getOrCreateFile("/print_item.htm", "", 4));
		for(int i = 0; i < mv.size(); i++){
			String item = itemTemp;
			long timestamp = mv.get(i).date;
			// A null protocol marks a sent message, labelled with the recipient; anything else is
			// received and labelled with the sender.
			if(mv.get(i).protocol == null){
				item = item.replace("{title}", context.getString(R.string.rss_to) + " " + myService.parseNumberToName(cv, mv.get(i)) + " (" + mv.get(i).address + ")");
			}else{
				item = item.replace("{title}", context.getString(R.string.rss_from) + " " + myService.parseNumberToName(cv, mv.get(i)) + " (" + mv.get(i).address + ")");
			}
			item = item.replace("{date}", DateFormat.getDateFormat(context).format(new Date(timestamp)) + ", " + DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_TIME));
			item = item.replace("{message}", mv.get(i).body.replace("\n","<br/>"));
			item = item.replace("{guid}", mv.get(i).id);
			items.append(item);
		}
		return outline.replace("{print}",items.toString());
	}

	String createRSS(Vector<Message> mv, Vector<Contact> cv) throws Exception{
		String outline = stream2string(getOrCreateFile("/rss_outline.htm", "", 4));
		Date dt = new Date();
		// Locale.US keeps day and month names in English, as RSS dates require. The quoted parts
		// add the literal comma and spaces between the day name, date, time and zone offset.
		SimpleDateFormat df = new SimpleDateFormat("EEE', 'dd' 'MMM' 'yyyy' 'HH:mm:ss' 'Z",Locale.US);
		outline = outline.replace("{date}", df.format(dt));
		// The feed link uses https when sms_ssl is on and port 8080 when none is set, so items
		// point back to this server.
		String _url = "http" + ((myService.mySettings.getBoolean("sms_ssl", false))?"s":"") + "://" + MyService.getIPAddress(context) + ":" + myService.mySettings.getString("sms_port", "8080");
		outline = outline.replace("{url}", _url);
		StringBuffer items = new StringBuffer();
		items.append(" ");
		String itemTemp = stream2string(getOrCreateFile("/rss_item.htm", "", 4));
		for(int i = 0; i < mv.size(); i++){
			String item = itemTemp;
			long timestamp = mv.get(i).date;
			if(mv.get(i).protocol == null){
				// Angle brackets in names and numbers become %3C and %3E, so they cannot form
				// markup in the feed.
				item = item.replace("{title}", context.getString(R.string.rss_to) + " " + myService.parseNumberToName(cv, mv.get(i)).replace("<", URLEncoder.encode("<")).replace(">", URLEncoder.encode(">")) + " (" + mv.get(i).address.replace("<", URLEncoder.encode("<")).replace(">", URLEncoder.encode(">")) + ")");
			}else{
				item = item.replace("{title}", context.getString(R.string.rss_from) + " " + myService.parseNumberToName(cv, mv.get(i)).replace("<", URLEncoder.encode("<")).replace(">", URLEncoder.encode(">")) + " (" + mv.get(i).address.replace("<", URLEncoder.encode("<")).replace(">", URLEncoder.encode(">")) + ")");
			}
			item = item.replace("{date}", df.format(new Date(timestamp)));
			// RSS uses the raw body, encoded the same way, whereas the HTML pages use the body
			// with newlines turned into line breaks.
			item = item.replace("{message}", mv.get(i).rawBody.replace("<", URLEncoder.encode("<")).replace(">", URLEncoder.encode(">")));
			item = item.replace("{guid}", mv.get(i).id).replace("{url}", _url);
			items.append(item);
		}
		return outline.replace("{items}",items.toString());
	}

	/**
	 * Builds the message list. Rows for sent messages, single received messages and thread
	 * summaries each use their own template. All seven templates are read once before the loop. An
	 * empty list returns a plain notice.
	 */
	String parseHistory(Vector<Message> mv, Vector<Contact> cv) throws Exception{
		if(mv.size() == 0)
			return "No messages/threads so far";
		StringBuffer msg = new StringBuffer();
		String recv = stream2string(getOrCreateFile("/sms1.htm", "", 4));
		String sent = stream2string(getOrCreateFile("/sms2.htm", "", 4));
		String thread = stream2string(getOrCreateFile("/sms_thread.htm", "", 4));
		String recvPic = stream2string(getOrCreateFile("/sms1_pic.htm", "", 4));
		String threadPic = stream2string(getOrCreateFile("/sms_thread_pic.htm", "", 4));
		String del = stream2string(getOrCreateFile("/sms_delete.htm", "", 4));
		String threadDel = stream2string(getOrCreateFile("/sms_thread_delete.htm", "", 4));

		for(int i = 0; i < mv.size(); i++){
			long timestamp = mv.get(i).date;
			String item;
			if(mv.get(i).protocol == null){
				String sms = sent;
				//check status of sent messages
				String img = "";
				// Status is compared as text against the numeric constants; any other status shows
				// no icon.
				if(mv.get(i).status.equals(String.valueOf(MyService.STATUS_COMPLETE)))
					img = "<img src=\"sms_complete.png\" title=\"Sent\"/>";
				else if(mv.get(i).status.equals(String.valueOf(MyService.STATUS_PENDING)))
					img = "<img src=\"sms_pending.png\" title=\"Pending\"/>";
				else if(mv.get(i).status.equals(String.valueOf(MyService.STATUS_FAILED)))
					img = "<img src=\"sms_failed.png\" title=\"Failed\"/>";

				sms = sms.replace("{sms_status}", img);
				item = sms;
			}else if(mv.get(i).isThread == false){
				String sms = recv;
				// Only read == 1 hides the new-message marker.
				sms = sms.replace("{style_new}", (mv.get(i).read==1)?"none":"block" );
				//check options
				if(myService.mySettings.getBoolean("sms_photo", true) && myService.hasContactPhoto(String.valueOf(mv.get(i).personID))){
					String pic = recvPic;
					pic = pic.replace("{personid}", String.valueOf(mv.get(i).personID));
					sms = sms.replace("{contactphoto}", pic);
					sms = sms.replace("{messageid}", mv.get(i).id);

					sms = sms.replace("{img_style}", "height: 32px; margin-top: 2px;");
					sms = sms.replace("{img_style2}", "padding-top:8px; padding-left:4px;");

				}else{
					sms = sms.replace("{contactphoto}", "");

					sms = sms.replace("{img_style}", "height: 20px;");
					sms = sms.replace("{img_style2}", "");
				}
				item = sms;
			}else{
				String sms = thread;
				// Asks the service for each thread's message count, which is one call per thread
				// row.
				sms = sms.replace("{count}", String.valueOf(myService.getConversationCount(mv.get(i).threadID)));
				sms = sms.replace("{style_new}", (mv.get(i).read==1)?"none":"block" );
				//check options
				if(myService.mySettings.getBoolean("sms_photo", true) && myService.hasContactPhoto(String.valueOf(mv.get(i).personID))){
					String pic =threadPic;
					pic = pic.replace("{personid}", String.valueOf(mv.get(i).personID));
					sms = sms.replace("{contactphoto}", pic);
					sms = sms.replace("{messageid}", mv.get(i).id);
					sms = sms.replace("{img_style}", "height: 32px; margin-top: 2px;");
					sms = sms.replace("{img_style2}", "padding-top:8px; padding-left:4px;");
				}else{
					sms = sms.replace("{contactphoto}", "");
					sms = sms.replace("{img_style}", "height: 20px;");
					sms = sms.replace("{img_style2}", "");
				}
				item = sms;
			}
			item = item.replace("{date}", DateFormat.getDateFormat(context).format(new Date(timestamp)) + ", " + DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_TIME));		
			item = item.replace("{text}", mv.get(i).body.replace("\n", "<br/>"));
			item = item.replace("{name}", myService.parseNumberToName(cv, mv.get(i)));
			item = item.replace("{number}", mv.get(i).address);
			item = item.replace("{threadID}", mv.get(i).threadID);
			//check options
			if(myService.mySettings.getBoolean("sms_delete", false)){
				// Thread rows get the thread delete fragment and single messages the message
				// delete fragment, but only when deletion is enabled.
				if(mv.get(i).isThread){
					item = item.replace("{sms_delete}", threadDel);
				}else{
					item = item.replace("{sms_delete}", del);
				}
			}else{
				item = item.replace("{sms_delete}", "");
			}
			//check id
			if(mv.get(i).isThread){
				// {id} is the thread ID for thread rows and the message ID otherwise, matching the
				// delete fragment chosen above.
				item = item.replace("{id}", mv.get(i).threadID);
			}else{
				item = item.replace("{id}", mv.get(i).id);
			}
			if(myService.mySettings.getBoolean("sms_print", true)){
				item = item.replace("{style_print}", "block");
			}else{
				item = item.replace("{style_print}", "none");
			}
			msg.append(item);
		}

		return msg.toString();
	}

	/**
	 * Renders one thread in message order, with a date header whenever the day changes. mv must
	 * not be empty, because the name comes from its first element; both callers check this.
	 */
	String parseConversation(Vector<Message> mv, Vector<Contact> cv) throws Exception{
		String displayName = myService.parseNumberToName(cv, mv.get(0));

		// Compares only the day-of-month value (1 to 31) of consecutive messages; the initial 0
		// matches no day, so the first message always gets a header.
		int last_date = 0;
		StringBuffer msg = new StringBuffer();
		String recv = stream2string(getOrCreateFile("/sms1c.htm", "", 4));
		String recvPic = stream2string(getOrCreateFile("/sms1c_pic.htm", "", 4));
		String sent = stream2string(getOrCreateFile("/sms2c.htm", "", 4));
		String del = stream2string(getOrCreateFile("/sms_delete.htm", "", 4));

		for(int i = 0; i < mv.size(); i++){
			long timestamp = mv.get(i).date;
			Date temp = new Date(timestamp);
			if(last_date != temp.getDate())
				msg.append("<p style=\"text-align:left;padding-top:10px;\"><b>" + DateFormat.getDateFormat(context).format(temp) + "</b></p>");

			String item;
			if(mv.get(i).protocol == null){
				String sms = sent;
				// Sent items are labelled "Me" instead of a contact name.
				sms = sms.replace("{name}", "Me");
				//check status of sent messages
				String img = "";
				if(mv.get(i).status.equals(String.valueOf(MyService.STATUS_COMPLETE)))
					img = "<img src=\"sms_complete.png\" title=\"Sent\"/>";
				else if(mv.get(i).status.equals(String.valueOf(MyService.STATUS_PENDING)))
					img = "<img src=\"sms_pending.png\" title=\"Pending\"/>";
				else if(mv.get(i).status.equals(String.valueOf(MyService.STATUS_FAILED)))
					img = "<img src=\"sms_failed.png\" title=\"Failed\"/>";
				sms = sms.replace("{sms_status}", img);
				item = sms;
			}else{
				String sms = recv;
				sms = sms.replace("{name}", displayName);
				sms = sms.replace("{style_new}", (mv.get(i).read==1)?"none":"block" );
				//check options
				if(myService.mySettings.getBoolean("sms_photo", true) && myService.hasContactPhoto(String.valueOf(mv.get(i).personID))){
					String pic =recvPic;
					pic = pic.replace("{personid}", String.valueOf(mv.get(i).personID));
					sms = sms.replace("{contactphoto}", pic);
					sms = sms.replace("{messageid}", mv.get(i).id);
					sms = sms.replace("{img_style}", "height: 32px; margin-top: 2px;");
					sms = sms.replace("{img_style2}", "padding-top:8px; padding-left:4px;");
				}else{
					sms = sms.replace("{contactphoto}", "");
					sms = sms.replace("{img_style}", "height: 20px;");
					sms = sms.replace("{img_style2}", "");
				}
				item = sms;				
			}
			//only time
			item = item.replace("{date}", DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_TIME));
			// Keeps the {text} placeholder in front of the label, so the next replacement puts the
			// body first: body "hi" with file "a.jpg" ends as the body, then the label, then
			// "a.jpg".
			if(mv.get(i).isMMS && mv.get(i).fileName != null)
				item = item.replace("{text}", "{text}MMS Nachricht: " + mv.get(i).fileName);
			item = item.replace("{text}", mv.get(i).body.replace("\n", "<br/>"));
			// Every item gets the first message's address, since all messages share a thread.
			item = item.replace("{number}", mv.get(0).address);
			
			//check options
			if(myService.mySettings.getBoolean("sms_delete", false)){
				item = item.replace("{sms_delete}", del);
			}else{
				item = item.replace("{sms_delete}", "");
			}
			item = item.replace("{id}", mv.get(i).id);
			if(myService.mySettings.getBoolean("sms_print", true)){
				item = item.replace("{style_print}", "block");
			}else{
				item = item.replace("{style_print}", "none");
			}
			msg.append(item);
			// Updated after the item, so the next message's header test compares against this
			// message's day.
			last_date = temp.getDate();
		}
		return msg.toString();
	}

	
	/**
	 * Decides whether a request is logged in. With no stored password everyone is accepted. A
	 * non-empty pass that equals the password or its hash adds the IP to the session and is
	 * accepted. A non-empty pass that matches neither is refused, even from a known IP. An empty
	 * pass is accepted only if the IP is already in the session.
	 */
	private boolean checkSession(String pass, String ip, Vector<String> session) throws NoSuchAlgorithmException{
		//check pass at login and remember the ip for the session
		String password = myService.getPass();
		boolean passMatch = true;
		//--
		MessageDigest digest = MessageDigest.getInstance("MD5");
		digest.update(password.getBytes());
		// Hex from BigInteger drops leading zeros: a digest starting with byte 0x0f gives "f..."
		// rather than "0f...", so a client sending a hash must match that form.
		String hash = new BigInteger(1, digest.digest()).toString(16);
		//--
		if(password.length() == 0) //no password set, always everyone in there
			return true;
		//--
		else if(pass.length() > 0 && !(password.equals(pass)) && !(hash.equals(pass))){ //wrong password
			passMatch = false;
		}
		
		else if(pass.length() > 0 && (password.equals(pass) || hash.equals(pass))){
			//correct login --> add ip for session
			session.add(ip);
			return true;
		}
		else{
			for(int i =0; i < session.size();i++){
				if(ip.equals(session.get(i))){
					//already logged in 
					return true;
				}
			}
			return false; //not correct sesssion
		}

		return passMatch;
	}

	/**
	 * Reads the stream to its end in 4096-byte chunks and closes it even if reading fails. The
	 * text is decoded with the platform default charset, and a null stream throws a
	 * NullPointerException.
	 */
	public static String stream2string(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		try {
			for (int n; (n = in.read(b)) != -1;) {
				out.write(b, 0, n);
			}
		} finally {
			in.close();
		}
		return out.toString();
	}

	public static InputStream string2stream(String in){
		byte[] temp;
		try {
			// UTF-8 is supported on every Java platform, so the default-charset fallback is only
			// reached if that lookup fails.
			temp = in.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			temp = in.getBytes();
		}
		return new ByteArrayInputStream(temp);
	}

}
