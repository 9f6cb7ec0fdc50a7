package com.prisazo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Handles one download per intent, serially on the IntentService worker thread. It reports through
 * DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and CANCELLED broadcasts, all keyed by the FROM_URI
 * extra.
 */
public class FileDownloader extends IntentService {
    
    volatile ProgressReporter progressReporter;
    
    /**
     * Volatile, as progressReporter is, because onStartCommand and onDestroy write these on the
     * main thread while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    
    private volatile String downloadUrl;
    
    /**
     * @see android.app.IntentService#IntentService(String)
     */
    public FileDownloader() {
        super("FileDownloader");
    }
    
    /**
     * Download file.
     * 
     * @param uriString
     *            an absolute or relative URI string
     * @param filePath
     *            path and filename to store the file if download successful
     * @param acceptHeader
     *            value to send with <code>Accept</code> request header
     * @param unacceptableMimeTypes
     * 			  List of unacceptable MIME types. If the <code>Content-Type</code> header returned
     * 			  by server matches any of these, an error will be broadcast.
     * @param overwrite
     *            allow overwriting file if one already exists at the destination path
     */
    private File download(String uriString,
                         String filePath,
                         String acceptHeader,
                         Collection unacceptableMimeTypes,
                         boolean overwrite) {
        
        // Returns null without any broadcast, so callers see neither an error nor a completion.
        if (uriString == null || filePath == null)
            return null;
        
        File destFile = new File(filePath);
        // When a directory is given, the file name is guessed from the URI alone, with no
        // Content-Disposition or MIME type.
        if (destFile.isDirectory()) {
            // determine filename from download URI
            String filename = URLUtil.guessFileName(uriString, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            destFile = new File(destFile, filename);
        }
        // When overwrite is false and the file already exists, it is returned untouched. The
        // caller then broadcasts DOWNLOADED without any DOWNLOADING broadcast first.
        if (!overwrite && destFile.exists())
            // no more work to do
            return destFile;
        
        WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in the finally block frees the lock
                // however often it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            
            HttpURLConnection connection;
            // broadcast downloading began
            String destFilePath = destFile.getAbsolutePath();
            Intent success = new Intent();
            success.setAction("com.prisazo.FileDownloader.broadcast.DOWNLOADING");
            success.addCategory(Intent.CATEGORY_DEFAULT);
            success.putExtra("com.prisazo.extra.FROM_URI", uriString);
            success.putExtra("com.prisazo.extra.TO_PATH", destFilePath);
            this.sendBroadcast(success);
            // perform download
            progressReporter = new ProgressReporter(this, uriString);
            ProgressReporter reporter = progressReporter;
            // a cancel that came before this reporter existed stopped the previous one
            if (cancelled)
                reporter.stopped = true;
            connection = HttpDownloadHelper.openConnection(uriString, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                if (unacceptableMimeTypes != null && HttpDownloadHelper.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
            	HttpDownloadHelper.downloadToFile(connection, destFile, reporter);
            }
            else
                throw new IOException("Unsupported URI: " + uriString);
			return destFile;
            
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(uriString, e.getMessage());
        } finally {
            // Checked with isHeld because the acquire above may have failed or never happened.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
        return null;
    }
    
    /**
     * Broadcast user-cancelled download
     * 
     * @param uriString
     *            identifies download that was cancelled
     */
    private void broadcastCancelled(String uriString) {
        Intent success = new Intent();
        success.setAction("com.prisazo.FileDownloader.broadcast.CANCELLED");
        success.putExtra("com.prisazo.extra.FROM_URI", uriString);
        success.addCategory(Intent.CATEGORY_DEFAULT);
        this.sendBroadcast(success);
    }
    
    /**
     * Broadcast download error
     * 
     * @param uriString
     *            identifies download that failed
     * @param message
     *            error message
     */
    private void broadcastError(String uriString, String message) {
        Intent error = new Intent();
        error.setAction("com.prisazo.FileDownloader.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.prisazo.extra.FROM_URI", uriString);
        error.putExtra("com.prisazo.extra.ERROR_MESSAGE", message);
        this.sendBroadcast(error);
    }
    
    /**
     * Broadcast download progress.
     * 
     * @param uriString
     *            identifies download in progress
     * @param progress
     *            number of bytes downloaded so far
     * @param total
     *            total number of bytes
     */
    final void broadcastProgress(String uriString, long progress, long total) {
        Intent intent = new Intent();
        intent.setAction("com.prisazo.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prisazo.extra.FROM_URI", uriString);
        intent.putExtra("com.prisazo.extra.PROGRESS_BYTES", progress);
        intent.putExtra("com.prisazo.extra.TOTAL_BYTES", total);
        this.sendBroadcast(intent);
    }
    
	@Override
    public void onDestroy() {
        // The service can be destroyed mid-download, so the flags are set here and the reporter is
        // marked stopped before teardown.
        cancelled = true;
        if (progressReporter != null)
        	progressReporter.stopped = true;
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel intent is queued only so that the service stops once its work is done.
        if ("com.prisazo.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        cancelled = false;
        
        // extract data from intent
        downloadUrl = intent.getStringExtra("com.prisazo.extra.FROM_URI");
        String path = intent.getStringExtra("com.prisazo.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.prisazo.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.prisazo.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.prisazo.extra.OVERWRITE", true);
        
        // The ERROR broadcast may carry a null FROM_URI when the URI extra is missing.
        if (downloadUrl == null || path == null) {
            broadcastError(downloadUrl, getString(R.string.error_invalid_parameters));
            return;
        }
        
        // (download file)
        File file = download(downloadUrl, path, acceptHeader, unacceptableMimeTypes, overwrite);
        
        // Cancellation is checked first, so a cancelled run reports CANCELLED even when download
        // returned a file.
        if (cancelled) {
            broadcastCancelled(downloadUrl);
        } else if (file != null) {
        	boolean autoPlay = intent.getBooleanExtra("com.prisazo.extra.AUTOPLAY", false);
        	broadcastDownloaded(downloadUrl, file.getAbsolutePath(), autoPlay);
        }
    }
    
    /**
     * Broadcast download completion
     * 
     * @param uriString
     *            identifies download that has just ended
     */
    private void broadcastDownloaded(String uriString, String path, boolean autoPlay) {
        Intent success = new Intent();
        success.setAction("com.prisazo.FileDownloader.broadcast.DOWNLOADED");
        success.addCategory(Intent.CATEGORY_DEFAULT);
        success.putExtra("com.prisazo.extra.FROM_URI", uriString);
        success.putExtra("com.prisazo.extra.TO_PATH", path);
        success.putExtra("com.prisazo.extra.AUTOPLAY", autoPlay);
        this.sendBroadcast(success);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		// let file downloader cancel itself
	    	String action = intent.getAction();
	    	if (action != null && action.equals("com.prisazo.FileDownloader.action.CANCEL")) {
	    		// only cancel if URI matches
	    		String uriString = intent.getStringExtra("com.prisazo.extra.FROM_URI");
	    		// A null URI cancels whatever download is running. An empty URI never matches. Any
	    		// other URI cancels only when it equals the download currently being handled. Queued
	    		// downloads go on, and onHandleIntent broadcasts CANCELLED once the download returns.
	    		if (uriString == null || (uriString.length() > 0 && uriString.equals(downloadUrl))) {
			    	cancelled = true;
			        if (progressReporter != null)
			        	progressReporter.stopped = true;
		    	}
	    	}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
}
