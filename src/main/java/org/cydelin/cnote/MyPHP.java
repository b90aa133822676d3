package org.cydelin.cnote;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.cydelin.mybase.MyBasePref;
import org.cydelin.myclass.MyApp;
import org.cydelin.myclass.MyDB;
import org.cydelin.myclass.MyDBobj;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;

public class MyPHP {
	
	private final static String TAG = "MyPHP";
	private final static String DOMAIN_URL = "https://bible-api.example/MyBibleMap/_php/";
	private final static boolean DEBUG = false;
	public static final String FIELD_SEPERATOR ="\1"; //每一field的合并符号,用于网址参数传入  存入
	private static final String ROW_SEPERATOR = "\2";

	private static MyPHP myPHP;

	private AsyncMyVerseToServer asyncMyVerseToServer;
	
	private MyPHP() {
	}

	private static String convertStreamToString(InputStream is) throws UnsupportedEncodingException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			line = reader.readLine();
			while (line != null) {
				sb.append(line);
				line = reader.readLine();
				if (line != null)
					sb.append("\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}


	private String getDataByPHP(String phpFileName, String data) {
		URL url = null;
		String result = "";
		String tag = "A";
		String urlName ="";
		HttpURLConnection urlConnection = null;
		try {
			URL urlf= new URL(DOMAIN_URL + phpFileName + "?" + data);
			tag = "B";
			tag = "C";

			urlConnection = (HttpURLConnection) urlf.openConnection();
			tag = "D";
			urlConnection.setInstanceFollowRedirects(false);
			urlConnection.setUseCaches (false);
			urlConnection.setDoOutput(true);
			urlConnection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");

			/* Send request */
			urlConnection.connect();

			
			
			tag = "E" + urlConnection.getResponseCode();
			InputStream in;
			try {
				in = new BufferedInputStream(urlConnection.getInputStream());
			} catch (IOException e) {
				if (urlConnection.getResponseCode() != 400 && urlConnection.getResponseCode() != 403 && urlConnection.getResponseCode() != 404 && urlConnection.getResponseCode() != 504)
					AxDebug.error(TAG, "URL ERROR (" + phpFileName + ")" +  urlConnection.getResponseCode() + "_" + e.getMessage());
				return "";
			}

			try {
				tag = "F" + urlConnection.getResponseCode();
				url = urlConnection.getURL();
				urlName = urlConnection.getURL().getHost();
				// Only accept replies that were served by the expected host
				if (url.getHost().contains("bible-api.example")){
					tag = "G" + urlConnection.getResponseCode();
					result = convertStreamToString(in);
					if (result.contains("Can't connect to local MySQL server through socket") || result.contains("<html>") || result.contains("<!DOCTYPE HTML>")) {
						return "";
					}
					tag = "H";
					if (phpFileName.equalsIgnoreCase("getLatestNews.php")){
						AxTools.setPrefInt("prefErrCounterGetNews",0);
					}
				}
				return result;
			} finally {
				try {
					in.close();	// must do to avoid leaking
				} catch (Exception ex) {}
			}

		} catch (Exception e) {
			if (phpFileName.equalsIgnoreCase("getLatestNews.php")){
				int counter = AxTools.getPrefInt("prefErrCounterGetNews", 1);
				if (counter >= 30) {
					String content;
					if (e.getMessage() == null) {
						final StringWriter result2 = new StringWriter();
						final PrintWriter printWriter = new PrintWriter(result2);
						e.printStackTrace(printWriter);
						content = "URL 2(" + tag + "_" + phpFileName + ")" + urlName + result2.toString();
					} else
						content = "URL 2(" + tag + "_" + phpFileName + ")" + urlName + e.getMessage();
					AxDebug.error(TAG, content );
				} else AxTools.setPrefInt("prefErrCounterGetNews", counter + 1);
			} else
				AxDebug.error(TAG, "URL (" + phpFileName + ")"  + " 3_" + tag + "_" + urlName + "_" + e.getMessage());
			return result;
		} finally {
			if(urlConnection != null)
				urlConnection.disconnect();
		}
	}

	public static MyPHP getInstance() {
		if (myPHP == null)
			myPHP = new MyPHP();
		return myPHP;
	}

	/**
	 * Returns a String containing the user's installation ID.
	 * 
	 * @return 
	 */
	private String getUserID(Context context) {
		return MyInstallation.id(context); 
	}

	/**
	 * Update a MyVerse record in online server 
	 * @return true if the server accepted the update
	 */
	private boolean updateMyVerse(Context context, MyEBCV ebcv, String bookmarkType, String keywordList, String comment, String lastAction) {

		boolean result = true;	// True if update without error

		// Encode comment to the internet format
		try {
			bookmarkType = URLEncoder.encode(bookmarkType, "utf-8");
			keywordList = URLEncoder.encode(keywordList, "utf-8");
			if (comment == null)
				comment = "";
			else
				comment = URLEncoder.encode(comment, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Set options (parameters) parsed to php file
		String myOptions = String.format("arkist=%s&arkID=%s&Edition=%s&BookNbr=%d&ChapterNbr=%d&VerseNbr=%d&Type=%s&Keyword=%s&Comment=%s&LastAction=%s",
				"sampleco", getUserID(context), ebcv.edition, ebcv.bookNbr, ebcv.chapterNbr, ebcv.verseNbr, bookmarkType, keywordList, comment, lastAction);

		// Get raw data (ie. result) from updateMyVerse.php thru getDataByPHP(,)
		String sRawData = getDataByPHP("updateMyVerse.php", myOptions);
		AxDebug.debug(TAG, "UpdateMyVerseResult:" + sRawData);

		// Return error if too short. Format is $Nmessage
		if (sRawData.length() < 2 ||
				(sRawData.substring(0, 2).equals("$N"))) {
			// There is error message
			//TODO Handle error message
			result = false;
		}


		return result;
	}


	/**
	 * Read bible data from web server. 
	 * @param context
	 * @param edition
	 * @param verseRange
	 * @return List<ContentValues> bible data, one entry per verse
	 */
	public List<ContentValues> getBibleData(Context context, String edition, String verseRange) {

		List<ContentValues> bibleDataList = new ArrayList<ContentValues>();
		final MyDB mDB = MyDB.getDB();
		MyDBobj dBobj = mDB.getDBobj(edition);
		String lang = dBobj.getWebLang();
		String version = dBobj.webVersionSymbol;

		// Get raw data (ie. result) from selectBible.php thru getDataByPHP(,)
		String myOptions = String.format("arkist=%s&arkID=%s&Ver=%s&Lang=%s&Range=%s", "sampleco", getUserID(context), version, lang, verseRange);
		final String result = getDataByPHP("selectBible.php", myOptions);

		if (result.equals("")) 	// No need further processing result if blank
			return bibleDataList;

		AxDebug.debug(TAG, result);

		// Split result string to separate bible with one single verse
		final String[] singleSearchBibleResult = result.split(ROW_SEPERATOR);

		// Split result string to separate bible field data
		try {
			for (String singleSearchBible:singleSearchBibleResult) {
				final String[] fields = singleSearchBible.split("\1");	// Split result string to separate bible field data

				final ContentValues cv = new ContentValues();
				cv.put("Edition", fields[0]);
				cv.put("Tag", fields[1]);
				cv.put("Lang", fields[2]);
				cv.put("Content", fields[3]);
				cv.put("BookNbr", Integer.parseInt(fields[4]));
				cv.put("ChapterNbr", Integer.parseInt(fields[5]));
				cv.put("VerseNbr", Integer.parseInt(fields[6]));				
				bibleDataList.add(cv);
			}
		} catch (Exception e) {
			AxDebug.error(TAG, "BibleDataError_row_" + bibleDataList.size() + "_" + e.getMessage());
			return new ArrayList<ContentValues>();
		}
		return bibleDataList;
	}


	/**
	 * Read whether online bible data is ready for download 
	 * @param context
	 * @return
	 */
	public boolean getBibleIsReady(Context context) {


		// Get raw data (ie. result) from getIsBibleReady.php thru getDataByPHP(,)
		String myOptions = String.format("arkist=%s&arkID=%s", "sampleco", getUserID(context));
		final String result = getDataByPHP("getIsBibleReady.php", myOptions);

		return (result.equalsIgnoreCase("Y"));
	}

	/**
	 * Return the download link for the entire edition 
	 * @param context
	 * @param editionICID
	 * @return
	 */
	public String getDownloadLink(Context context, String editionICID) {


		// Get raw data (ie. result) from selectDownload.php thru getDataByPHP(,)
		String myOptions = String.format("arkist=%s&arkID=%s&Ver=%s", "sampleco", getUserID(context), editionICID);
		final String result = getDataByPHP("selectDownload.php", myOptions);

		return result;
	}


	/**
	 * Read hot verse data from web server. 
	 * @param context
	 * @param edition
	 * @return List<ContentValues> hotVerse data, or an empty list on malformed data
	 */
	public List<ContentValues> getHotVerse(Context context, String edition) {

		final List<ContentValues> singleSearchBibleList = new ArrayList<ContentValues>();	// Temperal Sumout List for the results 


		// Get raw data (ie. result) from selectMyVerse.php thru getDataByPHP(,)
		String myOptions = String.format("arkist=%s&arkID=%s&Edition=%s", "sampleco", getUserID(context), edition);
		final String result = getDataByPHP("selectMyVerse.php", myOptions);

		if (result.equals("")) 	// No need further processing result if blank
			return singleSearchBibleList;


		try {
			// Split result string to separate hotbible with one single verse
			final String[] singleSearchBibleResult = result.split(ROW_SEPERATOR);

			// Split result string to separate bible field data
			for (String singleSearchBible:singleSearchBibleResult) {
				final String[] fields = singleSearchBible.split("\1");	// Split result string to separate bible field data

				final ContentValues cv = new ContentValues();
				cv.put("Type", fields[0]);  				// bookmarkType
				cv.put("Key", fields[1]);  					// Keyword
				cv.put("Edition", edition);					// edition
				cv.put("BookNbr", Integer.parseInt(fields[2]));  		// bookNbr
				cv.put("ChapterNbr", Integer.parseInt(fields[3]));  	// chapterNbr
				cv.put("VerseNbr", Integer.parseInt(fields[4]));  		// verseNbr
				singleSearchBibleList.add(cv);			// Store to Sumout List
			}

		} catch (ArrayIndexOutOfBoundsException | NumberFormatException aioobe) {
			AxDebug.error(TAG, "IndexArrayError_row_" + singleSearchBibleList.size() + "_" + result);
			return new ArrayList<ContentValues>();

		}

		return  singleSearchBibleList;
	}


	/**
	 * Read the latest news to display MainPage. 
	 * Return string latest console message for MainPage 
	 * @param context
	 * @return String LatestConsole Message
	 */
	public String getLatestNews(Context context) {

		// Get raw data (ie. result) from getLatestNews.php thru getDataByPHP(,)
		String myOptions = String.format("arkist=%s&arkID=%s", Uri.encode("sampleco"), Uri.encode(getUserID(context)));
		String mySystemReply = getDataByPHP("getLatestNews.php", myOptions);

		// Split mySystemReply to get latest Console Message
		if (!mySystemReply.equals("")) {	// No need further processing result if blank
			final String SEP1 ="\1"; 
			final String SEP2 ="\2"; 
			final String[] singleResult = mySystemReply.split(SEP2);
			if (singleResult.length >= 1) {
				final String lang = MyBasePref.getString(context, R.string.gxKeyLang, "HK");	// Language code is like "HK"
				// Search a message in the user's language
				for (String message:singleResult)
					if (message.split(SEP1)[0].equalsIgnoreCase(lang))
						return message;
				// Note: Can't find specific language version, return default message which is in first line
				return singleResult[0]; 
			}
		}

		return "";
	}

	/**
	 * Synchronize the local sqlite record to internet
	 * @param context
	 */
	public void syncMyVerseToServer(Context context) {
		if (!MyApp.isSyncMyVerseWorking) {
			if (AxTools.isOnline(context)) {
				if (asyncMyVerseToServer == null) {		// Initial Load Async Task if needed
					asyncMyVerseToServer = new AsyncMyVerseToServer(context);
					asyncMyVerseToServer.execute();
				}
			}
		} else {
			AxDebug.debug(TAG, "Sync not start since running");
		}
	}



	/**
	 * Async Task handle MyVerse bookmarks sychronization in background if never finished
	 */
	private class AsyncMyVerseToServer extends AsyncTask<Integer, String, Void> {

		final Context context;

		public AsyncMyVerseToServer(Context context) {
			super();
			this.context = context;
		}

		@Override
		protected void onPreExecute() {

			// Set flag that sync MyVerse running. It is used for preventing double running process
			MyApp.isSyncMyVerseWorking = true;
		}

		@Override
		protected Void doInBackground(final Integer... params) {

			final MyDB mDB = MyDB.getDB();
			List<ContentValues> newMyVerseRecordList = mDB.getMyVerseRecordsNotSync();

			// Process each unsync newMyVerseRecordList 
			if (newMyVerseRecordList.size() > 0) {
				for (ContentValues cv:newMyVerseRecordList) {
					// Parsing ContentValues cv result value to InputMyVerseRec
					final MyEBCV ebcv = MyEBCV.createEbcvFromContentValues(cv);

					// Get online edition since Server edition is slightly different to application; the sync state
					// below is stored under the local edition.
					ebcv.edition = HotVerse1Activity.getServerVerseEdition(ebcv.edition);
					
					// Update a single unsync newMyVerseRecordList
					boolean result = updateMyVerse(context, ebcv, cv.getAsString("Type"), cv.getAsString("Key"), cv.getAsString("Comment"), cv.getAsString("LastAction"));

					// Action if upload result is successful
					if (result){
						MyDB.getDB().updateMyVerseSyncState(MyEBCV.createEbcvFromContentValues(cv), cv.getAsString("Type"), cv.getAsString("Key"), cv.getAsString("Date"), cv.getAsString("LastAction"), "Y");
					} else 
						AxDebug.debug(TAG, "Update MyVerse error");
				}				
			} else {
				// Nothing to sync, exit work in background
				AxDebug.debug(TAG, "Not Record to sync");
			}


			return null;
		}


		protected void onProgressUpdate(String... progress) {
		}


		@Override
		protected void onPostExecute(Void result) {	// Work done

			// Clear private variable for next use.
			asyncMyVerseToServer = null;	

			// Reset flag to indicate that it not working at the moment.
			MyApp.isSyncMyVerseWorking = false;		

		}

	}

}
