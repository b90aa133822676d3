/*
 * Downloads one file for ShopActivity on a background thread, shows progress, and on success
 * unpacks the zip and rebuilds the matching edition database. doInBackground looks up the download
 * link from the file name and writes the body to toFolder + fileName. onPostExecute then checks
 * the file, extracts it, deletes the zip and reports through Callback.onFinish. The static
 * downloadCounter goes up in onPreExecute and down in onPostExecute, so the progress bars hide
 * only when the last running task ends. Progress reaches onProgressUpdate either as an empty
 * string, which resets the bar, or as "title#percent".
 */
package org.cydelin.cnote;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.cydelin.myclass.MyDB;
import org.cydelin.share.AxDebug;

public class MyDownload extends AsyncTask<String, String, Boolean> {
    private static final String TAG = "MyDownload";
    private static final int READ_SIZE = 16384;
    /**
     * Shared by all tasks; it counts those between onPreExecute and onPostExecute.
     */
    public static int downloadCounter;
    private int mResponseCode = 0;
    private String mResponseMsg = "";
    private String frURL;
    private final String fileName, toFolder;
    private String fileDesc;
    private final ProgressBar progressBar;
    private final MyProgressBar myProgressBar;
    public boolean isInProgress = false;
    private final Callback callback;
    /**
     * Held weakly so a running task does not keep the activity alive; each use checks for null.
     */
    private final WeakReference<ShopActivity> _shopActivity;
    private final String titleString;
    /**
     * Set when a short reply contains mResponseStr; nothing in this class clears it.
     */
    public static boolean mOverLimit;
    /**
     * The page text that marks the host's over-quota reply. It is also the message sent to the
     * callback on any failure.
     */
    private static final String mResponseStr = "Google 雲端硬碟 - 超出限額";

    public static abstract class Callback {
        public abstract void onFinish(String fileDesc, String msg);			//msg is empty -> Success
    }

    public MyDownload(ShopActivity shopActivity, ProgressBar progressBar, MyProgressBar myProgressBar, String frURL, String toFolder, String fileName, Callback callback) {
        // Silences java.util.logging output from HttpURLConnection.
        Logger.getLogger("java.net.HttpURLConnection").setLevel(Level.OFF);
        this._shopActivity = new WeakReference<>(shopActivity);
        titleString = _shopActivity.get().getString(R.string.WordDownload);
        this.progressBar = progressBar;
        this.myProgressBar = myProgressBar;
        this.myProgressBar.setTextColor(Color.WHITE);

        //Connected URL
        frURL = frURL.endsWith("/") ? frURL : frURL + "/";
        this.frURL = frURL;

        //To
        toFolder = toFolder.endsWith("/") ? toFolder : toFolder + "/";
        this.toFolder = toFolder;
        this.fileName = fileName;

        this.callback = callback;
    }

    private void progressStart() {
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
        if (myProgressBar != null) {
            myProgressBar.setVisibility(View.VISIBLE);
            myProgressBar.setMax(100);
            myProgressBar.setIndeterminate(false);
            myProgressBar.setProgress(0);
        }
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Context context = _shopActivity.get();
        if (context == null)
            return false;

        //Find frURL for single download
        frURL = MyPHP.getInstance().getDownloadLink(context, fileName.substring(10, 12));
        Log.e(TAG, frURL);
        AxDebug.debug(TAG, frURL);
        if (frURL.equals(""))
            return false;

        // params[0] is the description handed back to the callback on success.
        fileDesc = params[0];
        boolean rc = true;

        int count;

        InputStream input = null;
        OutputStream output = null;

        HttpURLConnection httpConnection = null;
        try {
            URL url = new URL(frURL);
            httpConnection = (HttpURLConnection) url.openConnection();
            // Requesting identity encoding keeps Content-Length equal to the bytes actually read,
            // and the percentage below divides by it.
            httpConnection.setRequestProperty("Accept-Encoding", "identity");
            httpConnection.setRequestMethod("GET");
            int responseCode = httpConnection.getResponseCode();

            // Any status other than 200 records the code and fails without writing a file.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                mResponseCode = responseCode;
                mResponseMsg = "";
                rc = false;
            } else {
                httpConnection.connect();
                AxDebug.info(TAG, "Connection ok...");

                final long fileSize = httpConnection.getContentLength();
                AxDebug.info(TAG, "File Size..." + fileSize);

                input = httpConnection.getInputStream();
                AxDebug.info(TAG, "Open input stream ok..." + fileSize);

                //file to save the content from the server
                File f = new File(toFolder + fileName);
                if (f.exists()) {
                    Log.i(TAG, "Delete output stream file [" + toFolder + fileName + "]");
                    f.delete();			//若檔案存在就一律先刪除
                }
                output = new FileOutputStream(toFolder + fileName);
                AxDebug.info(TAG, "Open output stream ok...");

                // Known sizes of at least 50,000 bytes stream straight to disk with exact
                // percentages. Unknown or smaller sizes take the buffered branch, where the whole
                // body is kept so it can be inspected.
                if (fileSize != -1 && fileSize >= 50000) {
                    //已知檔案大小且 >= 50000 時，以 1024 bytes 讀取並顯示百分比
                    byte data[] = new byte[1024];
                    long total = 0;
                    publishProgress("");
                    while ((count = input.read(data)) != -1) {
                        total += count;

                        //publishing the progress....
                        int progress = (int) ((total * 100) / fileSize);
                        publishProgress(titleString + "#" + progress);

                        output.write(data, 0, count);
                    }
                    output.flush();

                } else {
                    //檔案大小未知或較小時，整個讀入記憶體 (每次擴充 READ_SIZE)，百分比為估計值
                    publishProgress("");
                    byte data[] = new byte[READ_SIZE];
                    // total is the free space left in data, not the number of bytes read so far.
                    int total = READ_SIZE;
                    int progress = 0, length, startPos = 0;
                    while (true) {
                        if (total > 0) {
                            // Reads into the free tail of the buffer; startPos is where the next
                            // byte goes.
                            count = input.read(data, startPos, total);
                            if (count < 0) {
                                //end
                                length = startPos;
                                AxDebug.debug(TAG, ">>>>length(-1)=" + length);
                                byte[] newData = new byte[length];
                                System.arraycopy(data, 0, newData, 0, length);
                                output.write(newData, 0, length);
                                output.flush();

                                //判斷是否超過 Google 限額控制
                                if (length < 50000) {
                                    String readText = new String(newData, "UTF-8");
                                    if (readText.contains(mResponseStr)) {
                                        //Ok, 超過限額控制
                                        mOverLimit = true;
                                        rc = false;
                                        AxDebug.error(TAG, mResponseStr);
                                    } else {
                                        //這是內含壞壞的 Zip
                                        AxDebug.error(TAG, readText);
                                        rc = false;
                                    }
                                }
                                break;
                            } else {
                                //分配好記憶體後，指標位移也要動
                                startPos += count;
                                total -= count;

                                //publishing the progress....
                                progress = Math.min(90, progress + 2);			//每次最多兩趴
                                publishProgress(titleString + "#" + progress);
                            }
                        } else {
                            //配置更大些...
                            byte dataUp[] = new byte[data.length + READ_SIZE];
                            System.arraycopy(data, 0, dataUp, 0, data.length);
                            total = READ_SIZE;
                            data = dataUp;
                        }
                    }
                }
                // Closed here only on the normal path; the catch block closes both on errors.
                output.close();
                input.close();

                if (f.exists()) {
                    Log.i(TAG, "File created in [" + toFolder + fileName + "]");
                } else
                    Log.i(TAG, "File does not exist in [" + toFolder + fileName + "]");
            }
        } catch (Exception e) {
            Log.e(TAG, "SYSTEM ERROR: Download error..." + e.getMessage());
            try {
                if (input != null)
                    input.close();
                if (output != null)
                    output.close();
            } catch (Exception ex) {
            }
            // -1 marks a transport or I/O failure rather than an HTTP status.
            mResponseCode = -1;
            mResponseMsg = e.getMessage();
            rc = false;
        } finally {
            if (httpConnection != null)
                httpConnection.disconnect();
        }
        return rc;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Only the last task to finish hides the bars, and only while the activity is still alive.
        if (--downloadCounter == 0) {
            if (!(_shopActivity.get() == null || _shopActivity.get().isFinishing())) {
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
                if (myProgressBar != null)
                    myProgressBar.setVisibility(View.GONE);
            }
        }

        if (result) {
            //Check it's file exists or not
            if (new File(toFolder + fileName).exists()) {
                AxDebug.info(TAG, "Download Success ! " + fileName);

                //It is a zip file?
                String extName = (fileName.length() > 4) ? fileName.substring(fileName.length() - 4, fileName.length()) : "";
                if (extName.equalsIgnoreCase(".zip")) {
                    //It is a Zip file, next try to unzip
                    String toFilePath = fileName.substring(0, fileName.length() - 4);
                    AxDebug.info(TAG, "It is a Zip file ! Extract [" + toFolder + fileName + "] to [" + toFolder + toFilePath + "]");

                    //解壓縮前先把所有 db 離線
                    MyDB.getDB().closeAllDatabase();

                    if (MyFileHelper.extractZipFile(toFolder + fileName, toFolder + toFilePath))
                        AxDebug.info(TAG, "Unzip success !");
                    else {
                        Log.e(TAG, "SYSTEM ERROR: Cannot extract Zip file");
                        result = false;
                    }

                    //刪除原始 Zip 檔
                    if (new File(toFolder + fileName).delete())
                        AxDebug.info(TAG, "Remove file success");
                    else {
                        AxDebug.error(TAG, "SYSTEM ERROR: Cannot remove download file");
                        result = false;
                    }

                    //Rebuild the database of the downloaded edition
                    MyDB.rebuildEdition(MyDB.getDB().getDBobj(fileName.substring(10, 12)));
                } else {
                    AxDebug.info(TAG, "Not a zip file !");
                    result = false;
                }
            } else {
                AxDebug.error(TAG, "Downloaded but not exists !" + toFolder + fileName);
                result = false;
            }
        } else
            Log.i(TAG, "Download Fail !");

        //Goto next step
        if (result)
            callback.onFinish(fileDesc, "");
        else
            callback.onFinish("", mResponseStr);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);

        if (_shopActivity.get() == null || _shopActivity.get().isFinishing())
            return;

        // An empty string is the start signal. Otherwise a value such as "title#37" sets the bar
        // to 37 and shows "title (37 %)".
        if (values[0].equals(""))
            progressStart();			//When start
        else {
            String[] token = values[0].split("#");
            int progress = Integer.parseInt(token[1]);
            if (myProgressBar != null) {
                myProgressBar.setProgress(progress);
                myProgressBar.setText(token[0] + " (" + progress + " %)");
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The count rises before the background work starts, so parallel tasks keep the bar
        // visible until all of them finish.
        downloadCounter++;
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
    }
}
