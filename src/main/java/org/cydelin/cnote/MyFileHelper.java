/*
 * Extracts only the first entry of a zip archive, read either from a file path or from the app's
 * assets, into a destination file. Both public methods open an input stream and pass it to
 * extractZipInputStream. That method positions a ZipInputStream at the first entry, deletes any
 * existing destination, opens the output and copies the bytes across. I/O errors are logged and
 * reported as a false result rather than thrown. The copy step allows disk writes under StrictMode
 * for its duration and then restores the previous thread policy.
 */
package org.cydelin.cnote;

import android.content.Context;
import android.os.StrictMode;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.cydelin.share.AxDebug;

/** 
 * 用來解壓縮的方法，
 * 只解出壓縮檔中的第一個檔案
 *
 */
public class MyFileHelper {
    
    private static final String TAG = "MyFileHelper";
    
    /**
     * extracting(解壓縮) a zipFile(單一檔案) from the file system into destFile
     * @param zipFile 直接寫壓縮檔名稱
     * @param destFile 解壓縮後要檔案名稱
     * @return 成功或失敗
     */
    public static boolean extractZipFile(String zipFile, String destFile){
        // 來源
        InputStream zipFileStream=null;
        try {
            zipFileStream= new FileInputStream(zipFile);
        } catch (IOException e) {
            Log.e(TAG, "Error: Cannot get assets to open !");
            return false;
        }
        // The opened stream is handed over here and from now on is closed by the extraction
        // helpers, not by this method.
        return extractZipInputStream(zipFileStream, destFile);
    }
    /**
     * extracting(解壓縮) a zipFile(單一檔案) from Assets into destFile
     * @param context 用來取得 assets
     * @param zipFile assets 中的壓縮檔名稱
     * @param destFile 解壓縮後要檔案名稱
     * @return 成功或失敗
     */
    public static boolean extractZipFileFromAssets(Context context,String zipFile, String destFile){
        // 來源
        InputStream zipFileStream=null;
        try {
            zipFileStream=context.getAssets().open(zipFile);
        } catch (IOException e) {
            Log.e(TAG, "Error: Cannot get assets to open !");
            return false;
        }
        return extractZipInputStream(zipFileStream, destFile);
    }
    private static boolean extractZipInputStream(InputStream zipFileStream,
            String destFile) {
        
        try {
            // get the zipped file list entry and extract the filename to be extracted
            ZipInputStream zin = getFileFromZip(zipFileStream);
            // Null means the archive has no entries; the raw stream is closed here because no
            // ZipInputStream is left to close it.
            if (null == zin) {
                Log.e(TAG, "Error: Cannot getFileFrom Zip !");
                zipFileStream.close();
                return false;
            }
            // delete the destination file if it already exists
            File f=new File(destFile);
            if(f.exists()){
                Log.i(TAG, "Info: File exists delete it !" + destFile);
                // A failed delete is only logged, and extraction still goes on to open the file
                // for writing.
                if (!f.delete()) {
                    Log.e(TAG, "File exist but cannot overwrite ! ");
                }
            }
            //Write Extracted File TO Disk
            OutputStream outs;
            try {
                outs = new FileOutputStream(destFile);
            } catch (FileNotFoundException e) {
                // Closing the zip stream also closes the underlying source stream before the
                // exception is rethrown to the handler below.
                zin.close();
                throw e;
            }
            writeExtractedFileToDisk(zin, outs);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Error: File not found !");
            return false;
        } catch (IOException e) {
            Log.e(TAG, "Error: Zip File IO error !");
            e.printStackTrace();
            return false;
        } 
        return true;
    }

    private static ZipInputStream getFileFromZip(InputStream zipFileStream) throws FileNotFoundException, IOException {
        ZipInputStream zis = new ZipInputStream(zipFileStream);
        // getNextEntry leaves the stream at the start of the first entry's data, so later reads
        // return only that entry and any later entries are ignored.
        ZipEntry ze = zis.getNextEntry();
        if (ze != null) {
            AxDebug.debug(TAG, "extracting file: '" + ze.getName() + "'..."); 
            return zis; 
        }
        return null;
    }
    private static void writeExtractedFileToDisk(ZipInputStream zin, OutputStream outs) throws IOException {
        // allowThreadDiskWrites returns the previous policy, which the innermost finally block
        // puts back.
        StrictMode.ThreadPolicy policy=StrictMode.allowThreadDiskWrites();
        try {
            byte[] buffer = new byte[1024];
            int length=0;
            
            // Only the bytes actually read are written; a 2500-byte entry is copied as 1024, 1024
            // and then 452 bytes, and the loop ends when read returns -1.
            while ((length=zin.read(buffer ))>0) {
                outs.write(buffer, 0, length);
            }
            outs.flush();
        } finally {
            // The nested finally blocks still close zin and restore the policy even if closing
            // outs throws.
            try {
                outs.close();
            } finally {
                try {
                    zin.close();
                } finally {
                    StrictMode.setThreadPolicy(policy);    
                }
            }
        }
    }

}
