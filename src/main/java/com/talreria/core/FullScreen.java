/*
 * Shows a stored photo full screen and lets the user delete or share it. The photo named by the
 * "filename" extra is decoded at half size, turned upright from its EXIF orientation and kept in
 * bm. Sharing first builds constructedURL from the configured overlay URL and the last stored
 * passkey. A worker thread then downloads the logo at that URL, draws it over a copy of bm and
 * writes the result as a JPEG. Finally it opens a share chooser on the UI thread.
 */
package com.talreria.core;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Passkey;
import com.talreria.core.resources.PasskeysManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

@SuppressWarnings("deprecation")
public class FullScreen extends BaseAppActivity {

	/**
	 * The decoded, rotated photo; shown in the view and later read by the share thread.
	 */
	Bitmap bm;
	ImageView iv;
	Button btnDelete;
	Button btnShare;
	private String filename;
	static Bitmap logoBitmap;
	/**
	 * Starts as a single space, which is not a loadable URL, so with no overlay configured the
	 * share proceeds without a logo.
	 */
	String constructedURL = " ";
	int validUrl = 0;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photoshare_fullscreen);
		
		//init ui from configuration settings
		ApplicationConfiguration ac = getApplicationConfiguration();
		if (ac != null) {
			try {
				initUI(ac);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		iv = (ImageView) findViewById(R.id.fullimageView);
		btnDelete = (Button) findViewById(R.id.delete);
		btnShare = (Button) findViewById(R.id.share);

		// get the passed through extras
		Intent i = this.getIntent();
		Bundle extras = i.getExtras();

		BitmapFactory.Options bfo = new BitmapFactory.Options();
		// Decodes every second pixel in each direction, e.g. a 4000x3000 photo becomes 2000x1500.
		bfo.inSampleSize = 2;

		filename = extras.getString("filename");

		// allow us to correctly rotate the final image

		int orientation;
		int rotate = 0;
		try {
			File imageFile = new File(filename);
			ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());

			Log.d("exif path", "exif" + imageFile.getAbsolutePath());

			// A missing tag reads as ORIENTATION_NORMAL; normal, mirrored or unknown values all
			// leave rotate at 0.
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			}
			Log.d("Exif orientation: ", "orientation" + orientation);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		Matrix matrix = new Matrix();
		matrix.postRotate(rotate);

		bm = BitmapFactory.decodeFile(filename, bfo);

		// Applies the rotation; with 90 or 270 degrees width and height swap, e.g. 2000x1500
		// becomes 1500x2000.
		bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
		iv.setImageBitmap(bm);

		btnDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The result of the delete is only logged; the thumbnails screen opens either way
				// and finish drops this screen from the back stack.
				File file = new File(filename);
				boolean deleted = file.delete();
				Log.d("Delete", filename + " " + deleted);
				Intent i = new Intent(FullScreen.this, ImageThumbnailsActivity.class);
				startActivity(i);
				finish();
			}
		});

		btnShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// construct url from photo overlay url and passkey if
				// photooverlay url not empty
				String photoOverlayURL = getPhotoOverlayURL(getApplicationConfiguration());
				Log.d("BTN SHARE -- photo Overlay", photoOverlayURL);
				if (!photoOverlayURL.isEmpty()) {
					validUrl = 1;
					Log.d("btn share", "constructing url");
					// Must run before the worker thread starts, since watermark reads
					// constructedURL.
					constructURL(photoOverlayURL);
				} else {
					// no overlay url configured
					Log.d("btnshare", "photo url empty");
				}

				// the logo download and the copy are made off the UI thread
				new Thread(new Runnable() {
					// watermark blocks on the download's get(), so it runs here rather than on the
					// UI thread.
					public void run() {
						// share the passed through image with watermark
						StringBuffer fileName = new StringBuffer("");
						// The current time in milliseconds gives each shared copy its own file
						// name.
						fileName.append("sharedphoto" + new Date().getTime());

						// Create new Image that will get a watermark
						OutputStream os = null;
						try {
							// The copy goes to the root of external storage at full JPEG quality;
							// any write failure ends the thread without sharing.
							os = new FileOutputStream(Environment.getExternalStorageDirectory().getPath() + "/" + fileName.toString() + ".jpg");

							Bitmap bmWithWatermark = watermark(bm);
							bmWithWatermark.compress(Bitmap.CompressFormat.JPEG, 100, os);

							os.flush();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							return;
						} catch (IOException e) {
							e.printStackTrace();
							return;
						} finally {
							try {
								if (os != null) {
									os.close();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

						final Intent share = new Intent(Intent.ACTION_SEND);
						share.setType("image/jpeg");
						share.putExtra(Intent.EXTRA_STREAM,
								Uri.parse("file://" + Environment.getExternalStorageDirectory().getPath() + "/"
										+ fileName.toString() + ".jpg"));
						// Starting an activity is done on the UI thread, after the file has been
						// written and closed.
						runOnUiThread(new Runnable() {
							public void run() {
								startActivity(Intent.createChooser(share, "Share Image"));
							}
						});
					}
				}).start();
			}
		});
	}

	// read the photo overlay url from the application configuration
	public String getPhotoOverlayURL(ApplicationConfiguration ac) {
		String url = ac.getPhotoOverlay();
		Log.e("overlay url", url);
		return url;
	}

	public void constructURL(String photoURL) {

		// get the saved locationname from a passkey
		String locationName = "";
		String passkey = "";

		// Only the last passkey in the list survives the loop and supplies the location name.
		List<Passkey> passkeys = PasskeysManager.getInstance(getApplicationContext()).getAllPasskeys();
		if (!passkeys.isEmpty()) {
			for (Passkey pk : passkeys) {
				passkey = pk.getKey();
				Log.e("Hidden key", passkey);
			}

			String delStr = "hidden-center%7C%7C";
			Log.e("hidden key", passkey);
			// Strips the upper-case encoded prefix; if a lower-case one remains, it is stripped
			// from the raw key instead, e.g. "hidden-center%7c%7clobby" gives "lobby".
			locationName = passkey.replace(delStr, "");
			if (locationName.contains("hidden-center%7")) {
				locationName = passkey.replace("hidden-center%7c%7c", "");
			}

			Log.e("Location name", locationName);
		} else { // no passkeys: use the overlay url as it is
			Log.e("Construct URL", "Empty passkey list");
			constructedURL = photoURL;
			return;
		}

		// Only the all-lower or all-upper placeholder is matched; a mixed-case one falls to the
		// else branch and the URL is used unchanged.
		if (photoURL.contains("passkeygoeshere") || photoURL.contains("PASSKEYGOESHERE")) {
			Log.e("CONSTRUCT URL -- passkey", "passkeygoeshere found");
			// Keeps the URL from its first 'h' up to the placeholder; upper-casing keeps the
			// length, so that index fits the original. The old extension is dropped:
			// "prefix/PASSKEYGOESHERE.png" with location "lobby" gives "prefix/lobby.jpg".
			constructedURL = photoURL.substring(photoURL.indexOf('h'), photoURL.toUpperCase().indexOf("PASSKEYGOESHERE"));
			Log.e("CONSTRUCT URL --- before location name url", constructedURL);
			constructedURL += locationName + ".jpg";
			Log.e("CONSTRUCT URL --- constructed url", constructedURL);
		} else {
			constructedURL = photoURL;
			Log.e("CONSTRUCT URL --- constructed url", constructedURL);
		}
	}

	// add image watermark (logo)
	public Bitmap watermark(Bitmap src) {
		int w = src.getWidth();
		int h = src.getHeight();

		// Draws onto a same-size ARGB_8888 copy so the displayed bm is left unchanged.
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(src, 0, 0, null);

		DownloadImageTask downloadTask = new DownloadImageTask();
		try {
			try {
				// get() waits for the download to finish; a null logo returns the copy without any
				// overlay.
				Bitmap b = downloadTask.execute(constructedURL).get();
				if (b == null) {
					Log.e("Full Image", "Didnt download logo");

				} else {
					Log.d("watermark", "logo not null");
					Paint p = new Paint();
					// Alpha 150 of 255 makes the logo partly see-through.
					p.setAlpha(150);

					b = scaleBmp(b);
					int bgHeight = src.getHeight();

					// place the logo in the bottom-right corner
					int top = bgHeight - b.getHeight();
					int left = w - b.getWidth();
					Log.d("fullsize image", "height: " + h);
					Log.d("fullsize image", "width: " + w);
					Log.d("logo width", "" + b.getWidth());
					Log.d("logo height", "" + b.getHeight());
					Log.d("logo top", "" + top);
					Log.d("logo left", "" + left);
					canvas.drawBitmap(b, left, top, p);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		} catch (Throwable e) {
		}
		return result;
	}

	public Bitmap scaleBmp(Bitmap bmapToScale) {

		// Stretches the logo to exactly 320x130 without keeping its aspect ratio, e.g. a 640x130
		// logo is halved in width only.
		Bitmap newBitmap = Bitmap.createBitmap(320, 130, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newBitmap);
		Matrix m = new Matrix();

		m.setScale((float) 320 / bmapToScale.getWidth(), (float) 130 / bmapToScale.getHeight());
		canvas.drawBitmap(bmapToScale, m, new Paint());

		return newBitmap;
	}

	/**
	 * init UI with app config
	 */
	@Override
	public void initUI(ApplicationConfiguration ap) throws Exception {

		try {

			((Button) findViewById(R.id.delete)).setBackgroundDrawable(getNavigationButtonsDrawable(ap));
			((Button) findViewById(R.id.share)).setBackgroundDrawable(getNavigationButtonsDrawable(ap));

			// get background
			Double opacity = ap.getBackgroundOpacity();
			// The configured colour and opacity are only logged here; the layout background itself
			// is set to white below.
			int bgColor = Utils.getColorValue(ap.getBackgroundColor(), opacity);
			Log.d("BACKGROUND COLOR", ":" + bgColor);

			// set background
			((LinearLayout) findViewById(R.id.parentLinear)).setBackgroundColor(Color.WHITE);

		} catch (Exception e) {
			Log.d("init ui for full screen", ":" + e);
		}

	}

	/**
	 * Downloads the logo bitmap for watermark, which waits on its result from the share thread.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

		private ProgressDialog mDialog;

		public DownloadImageTask() {
		}

		@Override
		protected void onPreExecute() {
			// the share runs this task from its own thread, so the dialog is shown on the UI thread
			runOnUiThread(new Runnable() {
				public void run() {
					mDialog = ProgressDialog.show(FullScreen.this, "Please wait...", "Watermarking...", true);
				}
			});
		}

		/**
		 * Any failure to open or read the URL yields null, as does data BitmapFactory cannot
		 * decode.
		 */
		protected Bitmap doInBackground(String... urls) {
			String constructedURL = urls[0];
			Bitmap logo = null;

			Log.d("Logo url", constructedURL);

			try {
				InputStream in = new URL(constructedURL).openStream();
				logo = BitmapFactory.decodeStream(in);

				Log.d("doInBackground", "returning logo image");
			} catch (Exception e) {
				Log.e("Error", "image download error");
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
			return logo;
		}

		/**
		 * Keeps a copy of the logo in the static logoBitmap, or null after a failed download, then
		 * closes the progress dialog.
		 */
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				logoBitmap = Bitmap.createBitmap(result);
			} else {
				logoBitmap = null;
			}
			mDialog.dismiss();
		}
	}

}
