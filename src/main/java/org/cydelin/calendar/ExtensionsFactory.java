/*
 * Loads key-value settings from a properties asset into one static Properties table when init is
 * given an AssetManager. A missing or unreadable file only logs a debug message and leaves the
 * table as it was, and the opened stream is closed in every case.
 */
package org.cydelin.calendar;

import android.content.res.AssetManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.cydelin.share.AxDebug;

/**
 * Reads the optional calendar extension settings shipped in the assets. Without the file there
 * are no extensions and nothing else happens.
 */
public class ExtensionsFactory {
    private static final String TAG = ExtensionsFactory.class.getSimpleName();
    private static final String EXTENSIONS_PROPERTIES = "calendar_extensions.properties";
    private static final Properties sProperties = new Properties();

    private ExtensionsFactory() {
    }

    public static void init(AssetManager assetManager) {
        InputStream fileStream = null;
        try {
            fileStream = assetManager.open(EXTENSIONS_PROPERTIES);
            // Loading adds to the shared table, so a second init call merges entries and
            // overwrites keys of the same name.
            sProperties.load(fileStream);
        } catch (FileNotFoundException e) {
            AxDebug.debug(TAG, "No calendar extensions");
        } catch (IOException e) {
            AxDebug.debug(TAG, e.toString());
        } finally {
            // fileStream stays null when open throws, so there is nothing to close then.
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException e) {
                    AxDebug.debug(TAG, e.toString());
                }
            }
        }
    }
}
