/*
 * Downloads drawables over HTTP and caches each decoded one in IconCache. fetchDrawable does a
 * blocking download. fetchDrawableOnThread first checks the cache, then downloads on a new thread
 * and hands the result to the target ImageView through a Handler bound to the calling thread.
 */
package com.altero.market.enduser.utils;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class DrawableManager {

	public Drawable fetchDrawable(String urlString) {
		HttpResponse response;
		InputStream is = null;
		Drawable drawable = null;

		// A new client is made for each call and closed in the finally block, so no connection
		// state outlives one fetch.
		AndroidHttpClient httpClient = AndroidHttpClient
		        .newInstance("android");
		try {
			HttpGet request = new HttpGet(urlString);
			response = httpClient.execute(request);
			is = response.getEntity().getContent();

			if (is != null) {
				drawable = Drawable.createFromStream(is, "src");
			}

			if (drawable != null) {
				IconCache.put(urlString, drawable);
			}
		} catch (IOException ioe) {
			// Network and read failures are only logged; the method then returns null and caches
			// nothing.
			ioe.printStackTrace();
		} finally {
			if (httpClient != null) {
				httpClient.close();
			}

			if (is != null) {
				IOUtilities.closeStream(is);
			}
		}

		return drawable;
	}

	public void fetchDrawableOnThread(final String urlString,
	        final ImageView imageView) {
		Drawable draw = IconCache.get(urlString);
		if (draw != null) {
			imageView.setImageDrawable(draw);
			return;
		}

		// Skip directory-like URLs and URLs carrying a query string
		String decodedUrl = Uri.decode(urlString);
		// For these URLs the method returns without loading, so the view keeps its current image
		// and nothing is cached.
		if (decodedUrl == null || decodedUrl.endsWith("/")
		        || decodedUrl.indexOf('?') >= 0)
			return;

		// new Handler() binds to the calling thread's Looper, so this method must be called from a
		// thread that has one, normally the UI thread, where the drawable is then set.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				imageView.setImageDrawable((Drawable) message.obj);
			}
		};

		Thread thread = new Thread() {
			@Override
			public void run() {
				Drawable drawable = fetchDrawable(urlString);
				// A failed fetch sends no message, so the view is left as it was.
				if (drawable != null) {
					Message message = handler.obtainMessage(1, drawable);
					handler.sendMessage(message);
				}
			}
		};
		thread.start();
	}
}
