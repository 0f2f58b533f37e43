package re.notifica.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.api.Callback;
import re.notifica.api.Request;
import re.notifica.api.Response;

/**
 * A util class to help with loading remote assets.
 * 
 */
public class AssetLoader {
	
	public static final String TAG = AssetLoader.class.getSimpleName();

	/**
	 * Loads a JSON from the given URL.
	 * @param url the url of the JSON.
	 * @param callback the callback that returns the JSONObject parsed from the given url.
	 */
	public static void loadJSON(String url, final NotificareCallback<JSONObject> callback) {
		try {
			loadJSON(new URL(url), callback);
		} catch (MalformedURLException e) {
			// Reported synchronously on the caller's thread, before any request is made.
			callback.onError(new NotificareError("malformed url"));
		}
	}
	
	/**
	 * Loads a JSON from the given URL.
	 * @param url the url of the JSON.
	 * @param callback the callback that returns the JSONObject parsed from the given url.
	 */
	public static void loadJSON(URL url, final NotificareCallback<JSONObject> callback) {
		Request request = new Request(url, "GET", false, null, null, new Callback() {

			@Override
			public void onStart() {
				Log.d(TAG, "Request started: loadJSON");
			}

			@Override
			public void onCompleted(Response response) {
				Log.d(TAG, "Request completed: loadJSON: " + response.getResponseCode());
				if(response.getError() != null) {
					Log.d(TAG, response.getError().getMessage());
					callback.onError(response.getError());
				} else {
					Log.i(TAG, response.getResponseString());
					// A null or empty body counts as success with a null result, so callers must
					// handle null.
					if (response.getResponseString() != null && !response.getResponseString().isEmpty()) {
						try {
							// getResponseData parses the body and may throw. A parse failure
							// becomes an error instead of escaping the callback.
							callback.onSuccess(response.getResponseData());
						} catch (JSONException e) {
							callback.onError(new NotificareError("error parsing response data"));
						}
					} else {
						callback.onSuccess(null);
					}
				}
			}});
		
		request.call();
	}
	
	/**
	 * Loads a string from the given URL.
	 * @param url the url of the string.
	 * @param callback the callback that returns the string parsed from the given url.
	 */
	public static void loadString(String url, final NotificareCallback<String> callback) {
		try {
			loadString(new URL(url), callback);
		} catch (MalformedURLException e) {
			callback.onError(new NotificareError("malformed url"));
		}
	}
	
	/**
	 * Loads a string from the given URL.
	 * @param url the url of the string.
	 * @param callback the callback that returns the string parsed from the given url.
	 */
	public static void loadString(URL url, final NotificareCallback<String> callback) {
		Request request = new Request(url, "GET", false, null, null, new Callback() {

			@Override
			public void onStart() {
				Log.d(TAG, "Request started: loadString");
			}

			@Override
			public void onCompleted(Response response) {
				Log.d(TAG, "Request completed: loadString: " + response.getResponseCode());
				if(response.getError() != null) {
					Log.d(TAG, response.getError().getMessage());
					callback.onError(response.getError());
				} else {
					Log.i(TAG, response.getResponseString());
					// As in loadJSON, an empty body gives onSuccess(null), not an error.
					if (response.getResponseString() != null && !response.getResponseString().isEmpty()) {
						callback.onSuccess(response.getResponseString());
					} else {
						callback.onSuccess(null);
					}
				}
			}});
		
		request.call();
	}
	
	/**
	 * Loads a Bitmap from the given URL.
	 * @param url the url of the image.
	 * @param callback the callback that returns the Bitmap parsed from the given url.
	 */
	public static void loadImage(String url, final NotificareCallback<Bitmap> callback) {
		// Null or empty URLs are rejected up front, and the callback runs synchronously here.
		if (url == null || url.length() == 0) {
			callback.onError(new NotificareError("cannot load image with empty url"));
		} else {
			new AssetAsyncTask() {
				@Override
				public void onPostExecute(Bitmap image) {
					// A null image means the background load threw IOException.
					if (image != null) {
						callback.onSuccess(image);
					} else {
						callback.onError(new NotificareError("could not load image"));
					}
				}
			}.execute(url);
		}
	}

	/**
	 * Loads an image from the given url into the given imageview.
	 * @param url the url of the image.
	 * @param view the imageview to be set.
	 */
	public static void loadImage(String url, ImageView view) {
		// The application context is used so the request doesn't hold on to an activity.
		Picasso.with(Notificare.shared().getApplicationContext())
				.load(url)
				.into(view);
	}
	
	/**
	 * Loads an image from the given url into the given imageview with an alpha level.
	 * @param url the url of the image.
	 * @param view the imageview to be set.
	 * @param alpha int value that will define the transparency of the image.
	 */
	public static void loadImage(String url, ImageView view, int alpha) {
		Picasso.with(Notificare.shared().getApplicationContext())
				.load(url)
				.transform(new BitmapAlphaTransformation(alpha))
				.into(view);
	}
	
	private static class AssetAsyncTask extends AsyncTask<String, Long, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {
			try {
				// Picasso's get() blocks, which is why it runs in doInBackground rather than on
				// the main thread.
				return Picasso.with(Notificare.shared().getApplicationContext())
						.load(params[0])
						.get();
			} catch (IOException e) {
				// Failure is turned into null and reported by onPostExecute as an error.
				return null;
			}
		}
	}
	
	private static class BitmapAlphaTransformation implements Transformation {
		
		private int alpha;
		
		BitmapAlphaTransformation (int alpha) {
			this.alpha = alpha;
		}

		@Override
		public Bitmap transform(Bitmap source) {
			// ARGB_8888 gives the copy an alpha channel. Paint alpha runs 0 (transparent) to 255
			// (opaque).
			Bitmap empty = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(empty);
			Paint paint = new Paint();
			paint.setAlpha(alpha);
			canvas.drawBitmap(source, 0, 0, paint);
			// A Picasso Transformation that returns a new bitmap must recycle the source.
			source.recycle();
			return empty;
		}

		@Override
		public String key() {
			// Picasso combines this key with the URL to build its cache key.
			return "re.notifica.passbook.BitmapAlphaTransformation(" + alpha + ")";
		}
	}
}
