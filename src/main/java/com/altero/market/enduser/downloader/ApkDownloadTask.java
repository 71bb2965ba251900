/*
 * Downloads an APK over HTTP on its own thread and records progress and outcome in a content
 * provider row identified by mInfo.mId. run() calls doInBackground(), which follows redirects,
 * checks the response headers, picks a target file under the app's files directory, and streams
 * the body into it, pushing byte counts through UpdateProgress(). It returns the file or null.
 * onPostExecute() always runs afterwards: it turns null into a paused or failed row with a retry
 * count, or turns a file into a completed row, and removes this task from the shared mParentTasks
 * map under that map's lock. cancel() may be called from another thread; it sets a volatile flag
 * checked by the read loop and deletes any partial file.
 */
package com.altero.market.enduser.downloader;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Environment;
import android.os.FileUtils;
import android.os.Process;
import android.os.StatFs;
import android.provider.Downloads;
import android.util.Log;

import com.altero.market.enduser.MarketConstants;
import com.altero.market.enduser.utils.NetworkHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SyncFailedException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * A Thread subclass, so an instance can be started only once; each download attempt needs a new
 * task built around the same ApkDownloads record.
 */
public class ApkDownloadTask extends Thread implements MarketConstants {

    private final ApkDownloads mInfo;
    /**
     * Bytes written in the current attempt. UpdateProgress compares it with mInfo.mCurrentBytes so
     * the provider is written only when the count has changed.
     */
    private long mByte;
    
    private final Context mContext;
    final private ContentResolver mContentResolver;
    
    /**
     * Volatile because cancel() sets it from a different thread than the one running the read loop
     * that checks it.
     */
    private volatile boolean mCanceled;
    
    /**
     * Compared with mInfo.mRetry. While the count is below this value, network failures end with
     * status 193 rather than a data error, and onPostExecute marks the download FAILED once mRetry
     * exceeds it.
     */
    private final static int MAX_RETRY_TIMES = 3;
    
    private final static int MAX_REDIRECTS = 5;
    
    /**
     * Shared map keyed by package name. This task removes its own entry when it finishes,
     * synchronizing on the map object itself, so any other code that touches the map must lock the
     * same object.
     */
    private final HashMap<String, ApkDownloadTask> mParentTasks;

    private static final String LOG_TAG = "ApkDownloadTask"; 
    
    private static final String sExternalDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    
	/**
	 * Called after every chunk of up to 4096 bytes, so a download costs roughly one provider
	 * update per chunk written.
	 */
	private void UpdateProgress() {
		if (mInfo.mCurrentBytes != mByte) {
			ContentValues values;
			
			values = new ContentValues();
			mInfo.mCurrentBytes = mByte;		
			values.put("current_bytes", mInfo.mCurrentBytes);
			Uri uri = ContentUris.withAppendedId(ApkDownloads.CONTENT_URI, mInfo.mId);
			mContentResolver.update(uri, values, null, null);
		}
	}

    public ApkDownloadTask(
    		Context context,
    		HashMap<String, ApkDownloadTask> parentTasks,
    		ApkDownloads info
    		) {
        mParentTasks = parentTasks;
    	mContext = context;
    	mContentResolver = context.getContentResolver();
    	mByte = 0;
    	mInfo = info;

        mCanceled = false;
    }

    private File generateFilePath(String url, String outputDir, String outputPath) {
		String filename = null;
		String extension = null;
		String downloadDir = null;
		String root = null;
		File base = null;

		// Take the file name from the last path segment of the url, if there is one.
		String decodedUrl = Uri.decode(url);
		if (decodedUrl != null && !decodedUrl.endsWith("/") && decodedUrl.indexOf('?') < 0) {
			int index = decodedUrl.lastIndexOf('/') + 1;
			if (index > 0) {
				Log.v(LOG_TAG, "getting filename from uri");
				filename = decodedUrl.substring(index);
			}
		}
		if (filename == null) {
			Log.v(LOG_TAG, "using default filename");
			filename = "downloadfile";
		}

		filename = replaceInvalidVfatCharacters(filename);

		// Both branches force the "apk" extension; the name is cut at its first dot, so "a.b.c"
		// becomes "a".
		int sepIx = filename.indexOf('.');
		if (sepIx < 0) {
			extension = "apk";
		} else {
			extension = "apk";
			filename = filename.substring(0, sepIx);
		}

		root = mContext.getFilesDir().toString();
		StatFs stat = new StatFs(root);
		// Free space is block size times available blocks minus four reserved blocks, computed as
		// a long. For example, 4096-byte blocks with 1000 free give 4096 × 996 = 4,079,616 bytes,
		// which is compared against mInfo.mTotalBytes.
		if (stat.getBlockSize() * (stat.getAvailableBlocks() - 4L) < mInfo.mTotalBytes) {
			Log.d(LOG_TAG, "download aborted - not enough free space");
			mInfo.mStatus = ApkDownloads.DOWNLOAD_STATUS.FAILED;
			return null;
		}
		base = new File(root);
		// mkdir creates only the last level, so this succeeds only if the parent directory already
		// exists.
		if (!base.isDirectory() && !base.mkdir()) {
			Log.d(LOG_TAG, "download aborted - can't create base directory "
					+ base.getPath());
			mInfo.mStatus = ApkDownloads.DOWNLOAD_STATUS.FAILED;
			return null;
		}
		downloadDir = base.getPath() + File.separator + filename;
		Log.v(LOG_TAG, "target file: " + downloadDir + "." + extension);

		downloadDir += "." + extension;
		return new File(downloadDir);
    }

    /**
     * The flag stops the read loop at its next check, and interrupt() stops the outer request
     * loop. onCancelled then runs on the caller's thread and deletes the file at mOutputPath.
     * Because mCanceled is set, onPostExecute later skips every provider update.
     */
    public void cancel() {
    	mCanceled = true;
    	interrupt();
    	onCancelled();
    }
    
    /**
     * Returns the written file on success and null otherwise. finalStatus is never stored by this
     * method; it only decides whether the permission and sync step runs, so callers see nothing
     * beyond file versus null.
     */
    protected File doInBackground() {
    	int finalStatus;
    	
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

		finalStatus = Downloads.Impl.STATUS_UNKNOWN_ERROR;

		String newUri = mInfo.mUrl;

		FileOutputStream stream = null;
		AndroidHttpClient client = null;

		Uri contentUri = Uri.parse(ApkDownloads.CONTENT_URI + "/" + mInfo.mId);

		File fdown = null;
		int redirects = 0;

		try {
			client = AndroidHttpClient.newInstance(userAgent());
			// The loop repeats only after a redirect, through continue. Every other path breaks,
			// including the end of a body read.
			while (!isInterrupted() && finalStatus != Downloads.Impl.STATUS_SUCCESS) {
				HttpGet request = new HttpGet(newUri);
				Log.v(LOG_TAG, "initiating download for " + newUri);
				HttpResponse response = null;
				try {
					response = client.execute(request);
				} catch (IllegalArgumentException e) {
					Log.d(LOG_TAG, "Arg exception trying to execute request for " + newUri + " : " + e);
					Log.d(LOG_TAG, "Arg exception trying to execute request for " + mInfo.mId + " : " + e);
					finalStatus = Downloads.Impl.STATUS_BAD_REQUEST;
					request.abort();
					break;
				} catch (IOException e) {
					if (NetworkHelpers.isNetworkAvailable(mContext))
					{
						Log.i(LOG_TAG, "Execute Failed " + mInfo.mId + ", Net Up");
					} else {
						Log.i(LOG_TAG, "Execute Failed " + mInfo.mId + ", Net Down");
					}
					// paused, to be retried later
					if (!NetworkHelpers.isNetworkAvailable(mContext)) {
						finalStatus = 193;
						request.abort();
						break;
					}
					// Reached only with the network up. Once mRetry has reached MAX_RETRY_TIMES,
					// the failure is reported as a data error instead of 193.
					if (mInfo.mRetry < MAX_RETRY_TIMES) {
						finalStatus = 193;
						request.abort();
						break;
					}

					Log.d(LOG_TAG, "IOException trying to execute request for " + newUri + " : " + e);
					Log.d(LOG_TAG, "IOException trying to execute request for " + mInfo.mId + " : " + e);
					finalStatus = Downloads.Impl.STATUS_HTTP_DATA_ERROR;
					request.abort();
					break;
				}

				int statusCode = response.getStatusLine().getStatusCode();
				// A redirect without a Location header falls through to the non-200 check below
				// and ends as STATUS_UNHANDLED_REDIRECT.
				if (statusCode == 301
						|| statusCode == 302
						|| statusCode == 303
						|| statusCode == 307) {
					Log.v(LOG_TAG, "got HTTP redirect " + statusCode);
					Header header = response.getFirstHeader("Location");
					if (header != null) {
						Log.v(LOG_TAG, "Location :" + header.getValue());
						// The counter persists across loop iterations, so the sixth redirect in
						// one attempt fails the download.
						if (++redirects > MAX_REDIRECTS) {
							finalStatus = Downloads.Impl.STATUS_TOO_MANY_REDIRECTS;
							request.abort();
							break;
						}

						try {
							URI uri = new URI(newUri);
							URI locationUri = new URI(header.getValue());
							newUri = uri.resolve(locationUri).toString();
						} catch (URISyntaxException ex) {
							Log.d(LOG_TAG, "Couldn't resolve redirect URI " + header.getValue() + " for " + newUri);
							finalStatus = Downloads.Impl.STATUS_BAD_REQUEST;
							request.abort();
							break;
						}

						finalStatus = 193;
						request.abort();
						continue;
					}
				}
				if (statusCode != 200) {
					Log.d(LOG_TAG, "http error " + statusCode + " for " + newUri);
					Log.d(LOG_TAG, "http error " + statusCode + " for download " + mInfo.mId);
					// Codes that Downloads.Impl classifies as errors are passed through unchanged;
					// other 3xx and remaining codes map to generic statuses.
					if (Downloads.Impl.isStatusError(statusCode)) {
						finalStatus = statusCode;
					} else if (statusCode >= 300 && statusCode < 400) {
						finalStatus = Downloads.Impl.STATUS_UNHANDLED_REDIRECT;
					} else if (statusCode == 200) {
						finalStatus = Downloads.Impl.STATUS_PRECONDITION_FAILED;
					} else {
						finalStatus = Downloads.Impl.STATUS_UNHANDLED_HTTP_CODE;
					}
					request.abort();
					break;
				}
				Log.v(LOG_TAG, "received response for " + newUri);

				String headerTransferEncoding = null;
				String headerAcceptRanges = null;
				String headerContentDisposition = null;
				String headerContentLength = null;
				String headerContentLocation = null;
				String headerETag = null;

				String mimeType = null;

				Header header = response.getFirstHeader("Accept-Ranges");
				if (header != null) {
					headerAcceptRanges = header.getValue();
				}
				header = response.getFirstHeader("Content-Disposition");
				if (header != null) {
					headerContentDisposition = header.getValue();
				}
				header = response.getFirstHeader("Content-Location");
				if (header != null) {
					headerContentLocation = header.getValue();
				}
				if (mimeType == null) {
					header = response.getFirstHeader("Content-Type");
					if (header != null) {
						mimeType = sanitizeMimeType(header.getValue());
					}
				}
				header = response.getFirstHeader("ETag");
				if (header != null) {
					headerETag = header.getValue();
				}
				header = response.getFirstHeader("Transfer-Encoding");
				if (header != null) {
					headerTransferEncoding = header.getValue();
				}
				// Content-Length is ignored whenever any Transfer-Encoding header is present.
				if (headerTransferEncoding == null) {
					header = response.getFirstHeader("Content-Length");
					if (header != null) {
						headerContentLength = header.getValue();
					}
				} else {
					Log.v(LOG_TAG, "ignoring content-length because of xfer-encoding");
				}
				Log.v(LOG_TAG, "Accept-Ranges: " + headerAcceptRanges);
				Log.v(LOG_TAG, "Content-Disposition: " + headerContentDisposition);
				Log.v(LOG_TAG, "Content-Length: " + headerContentLength);
				Log.v(LOG_TAG, "Content-Location: " + headerContentLocation);
				Log.v(LOG_TAG, "Content-Type: " + mimeType);
				Log.v(LOG_TAG, "ETag: " + headerETag);
				Log.v(LOG_TAG, "Transfer-Encoding: " + headerTransferEncoding);

				// The download needs either a Content-Length or chunked encoding. For example, a
				// Transfer-Encoding of "gzip" discards the length and ends as
				// STATUS_LENGTH_REQUIRED.
				boolean noSizeInfo = headerContentLength == null
						&& (headerTransferEncoding == null || !headerTransferEncoding
						.equalsIgnoreCase("chunked"));
				if (noSizeInfo) {
					Log.d(LOG_TAG, "can't know size of download, giving up");
					finalStatus = Downloads.Impl.STATUS_LENGTH_REQUIRED;
					request.abort();
					break;
				}
				
				// The file name is chosen from the final URL after redirects have been followed.
				fdown = generateFilePath(newUri, mInfo.mOutputDir, mInfo.mOutputPath);
				if (fdown == null) {
	            	request.abort();
					break;
				}
				
				Log.v(LOG_TAG, "writing " + newUri + " to " + fdown.getName());
				
				ContentValues values = new ContentValues();
				// A malformed Content-Length makes parseInt throw a NumberFormatException. The
				// outer RuntimeException handler catches it, and the attempt ends with a null
				// result.
				values.put("total_bytes", (headerContentLength == null) ? -1 : Integer.parseInt(headerContentLength));
	            values.put("download_path", fdown.toString());

	            mContext.getContentResolver().update(contentUri, values, null, null);
	            
				// Set before any data is written. onCancelled deletes this path, and onPostExecute
				// uses a non-null value to decide how the retry count is stored.
				mInfo.mOutputPath = fdown.toString();
				
				InputStream entityStream = null;
				try {
					entityStream = response.getEntity().getContent();
				} catch (IOException e) {
					if (NetworkHelpers.isNetworkAvailable(mContext))
					{
						Log.i(LOG_TAG, "Get Failed " + mInfo.mId + ", Net Up");
					} else {
						Log.i(LOG_TAG, "Get Failed " + mInfo.mId + ", Net Down");
					}
					if (!NetworkHelpers.isNetworkAvailable(mContext)) {
						finalStatus = 193;
						request.abort();
						// Clearing fdown makes the method return null and skips the permission and
						// sync step.
						fdown = null;
						break;
					}
					if (mInfo.mRetry < MAX_RETRY_TIMES) {
						finalStatus = 193;
						request.abort();
						fdown = null;
						break;
					}

					Log.d(LOG_TAG, "IOException getting entity for " + newUri + " : " + e);
					Log.d(LOG_TAG, "IOException getting entity for download " + mInfo.mId + " : " + e);

					finalStatus = Downloads.Impl.STATUS_HTTP_DATA_ERROR;
					request.abort();
					fdown = null;
					break;
				}
				int bytesRead = 0;
				int bytesSoFar = 0;

				byte[] data = new byte[4096];
				// If cancel() stops this loop, fdown stays set and the file is returned, but
				// onPostExecute ignores it because mCanceled is true.
				while (!mCanceled) {
					try {
						bytesRead = entityStream.read(data);
					} catch (IOException e) {

						if (NetworkHelpers.isNetworkAvailable(mContext))
						{
							Log.i(LOG_TAG, "Read Failed  " + mInfo.mId + ", Net Up");
						} else {
							Log.i(LOG_TAG, "Read Failed  " + mInfo.mId + ", Net Down");
						}
						if (!NetworkHelpers.isNetworkAvailable(mContext)) {
							finalStatus = 193;
							request.abort();
							fdown = null;
							break;
						}
						if (mInfo.mRetry < MAX_RETRY_TIMES) {
							finalStatus = 193;
							request.abort();
							fdown = null;
							break;
						}

						Log.v(LOG_TAG, "download IOException for " + newUri + " : " + e);
						Log.d(LOG_TAG, "download IOException for download " + mInfo.mId + " : " + e);
						finalStatus = Downloads.Impl.STATUS_HTTP_DATA_ERROR;
						request.abort();
						fdown = null;
						break;
					}
					if (bytesRead == -1) { // success, end of stream reached
						// When the length is known, the byte count must match exactly. For
						// example, a header of 1000 with 998 bytes read is a data error and
						// returns null. Chunked bodies are not checked.
						if (headerContentLength != null
								&& bytesSoFar != Integer.parseInt(headerContentLength)) {
							Log.d(LOG_TAG, "mismatched content length " + newUri);
							Log.d(LOG_TAG, "mismatched content length for " + newUri);
							finalStatus = Downloads.Impl.STATUS_HTTP_DATA_ERROR;
							fdown = null;
							break;
						} else {
							Log.i(LOG_TAG, " success ");
							finalStatus = Downloads.Impl.STATUS_SUCCESS;
						}
						Log.v(LOG_TAG, "download completed for " + newUri);
						finalStatus = Downloads.Impl.STATUS_SUCCESS;
						break;
					} else {
						// The output file is opened lazily on the first non-empty chunk, so an
						// empty body never opens it here; the append-mode sync below then creates
						// it.
						if (stream == null) {
							try {
								stream = new FileOutputStream(fdown);
							} catch (IOException e) {
								finalStatus = Downloads.Impl.STATUS_FILE_ERROR;
								fdown = null;
								break;
							}
						}
					}
					try {
						stream.write(data, 0, bytesRead);
					} catch (IOException e) {
						finalStatus = Downloads.Impl.STATUS_FILE_ERROR;
						fdown = null;
						break;
					}
					bytesSoFar += bytesRead;
					mByte = bytesSoFar;

					UpdateProgress();
					Log.v(LOG_TAG, "downloaded " + bytesSoFar + " for " + newUri);
				}
				// once the body has been read, the attempt is over whatever its outcome
				break;
			}
		} catch (RuntimeException e) {
			Log.d(LOG_TAG, "Exception for " + newUri, e);
			Log.d(LOG_TAG, "Exception for id " + mInfo.mId, e);
			finalStatus = Downloads.Impl.STATUS_UNKNOWN_ERROR;
			fdown = null;
		} finally {
			// The client and the output stream are closed on every path, including cancellation
			// and errors.
			if (null != client) {
				client.close();
			}
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ex) {
					Log.v(LOG_TAG, "exception when closing the file after download : " + ex);
				}
			}
			// Runs only when the attempt succeeded and a file exists. It sets owner read/write and
			// group/other read, then reopens the file in append mode to fsync its contents.
			// Failures here are only logged and do not change the returned file.
			if (fdown != null && Downloads.Impl.isStatusSuccess(finalStatus)) {
				FileUtils.setPermissions(fdown.toString(), FileUtils.S_IRUSR | FileUtils.S_IWUSR | FileUtils.S_IRGRP | FileUtils.S_IROTH, -1, -1);
				{
	                FileOutputStream fos = null;
	                try {
	                    fos = new FileOutputStream(fdown.toString(), true);
	                    fos.getFD().sync();
	                } catch (FileNotFoundException e) {
	                    Log.w(LOG_TAG, "file " + fdown.toString() + " not found: " + e);
	                } catch (SyncFailedException e) {
	                    Log.w(LOG_TAG, "file " + fdown.toString() + " sync failed: " + e);
	                } catch (IOException e) {
	                    Log.w(LOG_TAG, "IOException trying to sync " + fdown.toString() + ": " + e);
	                } catch (RuntimeException e) {             
	                    Log.w(LOG_TAG, "exception while syncing file: ", e);
	                } finally {
	                    if(fos != null) {
	                        try {
	                            fos.close();
	                        } catch (IOException e) {
	                            Log.w(LOG_TAG, "IOException while closing synced file: ", e);
	                        } catch (RuntimeException e) {
	                            Log.w(LOG_TAG, "exception while closing file: ", e);
	                        }
	                    }
	                }
	            }
			}
		}
		
		return fdown;
	}

    /**
     * Deletes whatever path the current or an earlier attempt recorded, even if the file is still
     * being written by the download thread.
     */
    protected void onCancelled() {
    	Log.i(LOG_TAG, "downloading canceled");
    	if(mInfo.mOutputPath != null) {
    		new File(mInfo.mOutputPath).delete();
    	}
    }

	/**
	 * A null result ends as RUNNING_PAUSED or FAILED. If mOutputPath is set, mRetry is incremented
	 * in memory and stored as is; otherwise memory is unchanged and mRetry + 1 is stored. For
	 * example, mRetry 3 with a path gives 4 and FAILED, while mRetry 3 without a path stays 3 in
	 * memory, is stored as 4, and ends as RUNNING_PAUSED.
	 */
	protected void onPostExecute(File apkFile) {
		if (!mCanceled){			
			if (null == apkFile) {
				if (mInfo.mOutputPath != null) {
					++mInfo.mRetry;
				}
				if(mInfo.mRetry > MAX_RETRY_TIMES) {
					mInfo.mStatus = ApkDownloads.DOWNLOAD_STATUS.FAILED;
				} else {
					mInfo.mStatus = ApkDownloads.DOWNLOAD_STATUS.RUNNING_PAUSED;
				}
				synchronized(mParentTasks) {
					ContentValues values = new ContentValues();
					values.put("status", mInfo.mStatus.toString());
					// A failure after the file exists has already counted itself above.
					values.put("retry", mInfo.mOutputPath != null ? mInfo.mRetry : mInfo.mRetry + 1);
					Uri uri = ContentUris.withAppendedId(ApkDownloads.CONTENT_URI, mInfo.mId);
					mContentResolver.update(uri, values, null, null);
					mParentTasks.remove(mInfo.mPackageName);
				}
				// Set after the lock is released; this field is not written to the provider here.
				mInfo.mPasueTime = System.currentTimeMillis();
			}
			else {
				// The success path records the final byte count, the COMPLETED status and
				// pending_time in one provider update.
				mInfo.mCurrentBytes = mByte;
				mInfo.mStatus = ApkDownloads.DOWNLOAD_STATUS.COMPLETED;
				mInfo.mPendingTime = System.currentTimeMillis();
								
				synchronized(mParentTasks) {
					ContentValues values = new ContentValues();
					values.put("current_bytes", mInfo.mCurrentBytes);
					values.put("status", mInfo.mStatus.toString());
					values.put("pending_time", mInfo.mPendingTime);
					Uri uri = ContentUris.withAppendedId(ApkDownloads.CONTENT_URI, mInfo.mId);
					mContentResolver.update(uri, values, null, null);
					mParentTasks.remove(mInfo.mPackageName);
				}
			}
		}
	}
	
    /**
     * A fixed string sent as the User-Agent on every request.
     */
    private String userAgent() {
        return "AndroidDownloadManager";
    }

	@Override
	public void run() {
        File apkFile = null;

        try {
            apkFile = doInBackground();
        } finally {
            onPostExecute(apkFile);
        }
    }
	
    /**
     * Lowercases the value and drops any parameters; for example, " Application/X-Foo; charset=a"
     * becomes "application/x-foo". A null input throws a NullPointerException that is caught, so
     * the method returns null. The result is only logged.
     */
    private String sanitizeMimeType(String mimeType) {
        try {
            mimeType = mimeType.trim().toLowerCase(Locale.ENGLISH);

            final int semicolonIndex = mimeType.indexOf(';');
            if (semicolonIndex != -1) {
                mimeType = mimeType.substring(0, semicolonIndex);
            }
            return mimeType;
        } catch (NullPointerException npe) {
            return null;
        }
    }

    /**
     * Some filesystems don't deal well with certain characters in filenames.
     * Replace them with an underscore; a run of such characters becomes a single one.
     */
    private static String replaceInvalidVfatCharacters(String filename) {
        final char START_CTRLCODE = 0x00;
        final char END_CTRLCODE   = 0x1f;
        final char QUOTEDBL       = 0x22;
        final char STAR           = 0x2a;
        final char SLASH          = 0x2f;
        final char COLON          = 0x3a;
        final char LESS           = 0x3c;
        final char GREATER        = 0x3e;
        final char QUESTION       = 0x3f;
        final char BACKSLASH      = 0x5c;
        final char BAR            = 0x7c;
        final char DEL            = 0x7f;

        final char UNDERSCORE     = 0x5f;

        // For example, "a::b?c" becomes "a_b_c": the first ':' becomes '_', the second ':' is
        // dropped as a repeat, and 'b' resets the run.
        StringBuffer sb = new StringBuffer();
        boolean isRepetition = false;
        for (int i = 0; i < filename.length(); i++) {
            char c = filename.charAt(i);

            if ((c >= START_CTRLCODE && c <= END_CTRLCODE) ||
                (c == QUOTEDBL || c == STAR || c == SLASH || c == COLON ||
                 c == LESS || c == GREATER || c == QUESTION ||
                 c == BACKSLASH || c == BAR || c == DEL)) {
                if (!isRepetition) {
                    c = UNDERSCORE;
                    isRepetition = true;
                } else {
                    continue;
                }
            } else {
                isRepetition = false;
            }

            sb.append(c);
        }
        return sb.toString();
    }
    
}
