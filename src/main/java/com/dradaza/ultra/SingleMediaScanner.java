package com.dradaza.ultra;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

/**
 * Adds one saved file to the media store: it connects to the media scanner on creation, scans the
 * file once connected and disconnects when the scan is done. A null file (the MediaStore path on
 * Android Q and later, where the insert already registered the image) does nothing.
 */
public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    MediaScannerConnection mMs;
    File mFile;

    public SingleMediaScanner(Context context, File f) {
        mFile = f;
        // mMs stays null, and no connection exists, so neither callback can run.
        if (mFile == null) {
            return;
        }
        // The application context outlives the screen, so the connection does not hold it.
        mMs = new MediaScannerConnection(context.getApplicationContext(), this);
        mMs.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        // A null MIME type lets the scanner infer it from the file extension.
        mMs.scanFile(mFile.getAbsolutePath(), null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // Only one file is scanned per instance, so the binding is released right after it.
        mMs.disconnect();
    }
}
