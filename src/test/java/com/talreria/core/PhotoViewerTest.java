/*
 * Checks the photo gallery and the full-screen viewer against real JPEG files, with Robolectric's
 * native graphics mode so decoding, scaling and pixel reads behave as on a device. photo() writes
 * a solid blue image of a given size into the app's external pictures folder and tags its EXIF
 * orientation. FullScreen is then opened with that path in the "filename" extra. Sharing fetches a
 * logo from an address built from the last saved location key, draws it on a halved copy and
 * offers the copy through a chooser. The tests serve that logo from the stub content server, from
 * a slow local server, or not at all.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;

import com.talreria.core.model.Passkey;
import com.talreria.core.resources.PasskeysManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoViewerTest {

	/**
	 * The uppercase name in the path is the placeholder that constructURL replaces.
	 */
	private static final String OVERLAY = "http://127.0.0.1:8480/logos/PASSKEYGOESHERE.png";

	private File photo(String name, int width, int height, int exifOrientation) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// Pure blue lets the tests tell the photo from the reddish logo by colour thresholds;
		// quality 100 keeps the JPEG close to that blue.
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		// The orientation tag is written into the already compressed file, since compress produces
		// no EXIF data.
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
		exif.saveAttributes();
		return file;
	}

	private FullScreen open(File photo) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullScreen.class).putExtra("filename", photo.getPath());
		return Robolectric.buildActivity(FullScreen.class, intent).setup().get();
	}

	private static void savePasskey(String key) {
		Passkey passkey = new Passkey();
		passkey.setKey(key);
		PasskeysManager.getInstance(RuntimeEnvironment.getApplication()).savePasskey(passkey);
	}

	/** Shares the photo and returns the copy offered to the chooser. */
	private static Bitmap share(FullScreen activity) throws InterruptedException {
		activity.findViewById(R.id.share).performClick();
		ContentBrowsingTest.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps a send intent whose EXTRA_STREAM points at the copy file; decoding
		// that path gives the shared pixels.
		Uri copy = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		return BitmapFactory.decodeFile(copy.getPath());
	}

	@Test
	public void choosingAThumbnailOpensThePhoto() throws Exception {
		photo("a.jpg", 40, 20, ExifInterface.ORIENTATION_NORMAL);
		File b = photo("b.jpg", 40, 20, ExifInterface.ORIENTATION_NORMAL);
		ImageThumbnailsActivity activity = Robolectric.buildActivity(ImageThumbnailsActivity.class).setup().get();
		GridView grid = activity.findViewById(R.id.thumbnails);
		// Both files in the pictures folder become grid cells.
		assertEquals(2, grid.getAdapter().getCount());

		// Position 1 opens b.jpg, so the grid lists a.jpg first.
		grid.performItemClick(null, 1, 1);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(FullScreen.class.getName(), opened.getComponent().getClassName());
		assertEquals(b.getPath(), opened.getStringExtra("filename"));
	}

	@Test
	public void photoIsShownHalvedAndTurnedByItsExifOrientation() throws Exception {
		Bitmap shown = ((BitmapDrawable) ((ImageView) open(photo("turned.jpg", 80, 40, ExifInterface.ORIENTATION_ROTATE_90))
				.findViewById(R.id.fullimageView)).getDrawable()).getBitmap();
		// An 80x40 photo is shown halved at 40x20; ROTATE_90 swaps the sides to 20x40.
		assertEquals(20, shown.getWidth());
		assertEquals(40, shown.getHeight());
		shown = ((BitmapDrawable) ((ImageView) open(photo("upright.jpg", 80, 40, ExifInterface.ORIENTATION_NORMAL))
				.findViewById(R.id.fullimageView)).getDrawable()).getBitmap();
		assertEquals(40, shown.getWidth());
		assertEquals(20, shown.getHeight());
	}

	@Test
	public void deleteRemovesThePhotoAndReturnsToTheThumbnails() throws Exception {
		File photo = photo("gone.jpg", 40, 20, ExifInterface.ORIENTATION_NORMAL);
		FullScreen activity = open(photo);
		activity.findViewById(R.id.delete).performClick();
		assertFalse(photo.exists());
		assertEquals(ImageThumbnailsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sharedCopyCarriesTheLocationLogoBottomRight() throws Exception {
		// Two keys are saved; the later one, riverside, picks the logo.
		savePasskey("hidden-center%7C%7Cdowntown");
		savePasskey("hidden-center%7C%7Criverside");
		// The logo is served only while the stub content server runs, so it is started here and
		// stopped in finally.
		ContentServer.start();
		try {
			Bitmap copy = share(open(photo("share.jpg", 800, 400, ExifInterface.ORIENTATION_NORMAL)));
			// The 800x400 source is halved to 400x200, as on screen.
			assertEquals(400, copy.getWidth());
			// Pixel (390, 190) lies near the bottom-right corner of the 400x200 copy where the
			// logo is drawn, so it is reddish, while (10, 10) keeps the photo's blue.
			int logo = copy.getPixel(390, 190);
			assertTrue(Color.red(logo) > 120 && Color.blue(logo) < 150);
			int photo = copy.getPixel(10, 10);
			assertTrue(Color.red(photo) < 50 && Color.blue(photo) > 200);
		} finally {
			ContentServer.stop();
		}
	}

	@Test
	public void logoIsFetchedOffTheUiThreadBehindAProgressDialog() throws Exception {
		savePasskey("hidden-center%7C%7Criverside");
		// asked opens when the logo request reaches the server; answer holds the reply back until
		// the test releases it.
		CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
		// Binds to ContentServer.PORT so the logo address reaches this slow server instead.
		HttpServer logos = HttpServer.create(new InetSocketAddress("127.0.0.1", ContentServer.PORT), 0);
		logos.createContext("/logos/", exchange -> {
			asked.countDown();
			try {
				answer.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			// A 404 with no body means no logo is to be had.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		logos.start();
		try {
			FullScreen activity = open(photo("slow.jpg", 800, 400, ExifInterface.ORIENTATION_NORMAL));
			activity.findViewById(R.id.share).performClick();
			// answer still at 1 shows the click returned while the server was holding the reply,
			// so the fetch runs off the UI thread.
			assertEquals("the click returns before the logo", 1, answer.getCount());
			assertTrue(asked.await(5, TimeUnit.SECONDS));
			// Once the request has arrived, idling runs the progress dialog that was posted to the
			// main thread.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			answer.countDown();
			// Releasing the reply lets the share finish; by the time the chooser starts, the
			// dialog is no longer showing.
			ContentBrowsingTest.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			logos.stop(0);
		}
	}

	@Test
	public void withNoLogoToBeHadTheCopyIsSharedWithoutOne() throws Exception {
		savePasskey("hidden-center%7C%7Criverside");
		// No server runs in this test, so the logo fetch fails and the copy is still shared.
		Bitmap copy = share(open(photo("plain.jpg", 800, 400, ExifInterface.ORIENTATION_NORMAL)));
		int corner = copy.getPixel(390, 190);
		// The corner where the logo would go keeps the photo's blue.
		assertTrue(Color.blue(corner) > 200 && Color.red(corner) < 50);
	}

	@Test
	public void constructURLPutsTheLocationOfTheLastPasskeyInPlaceOfThePlaceholder() throws Exception {
		FullScreen activity = open(photo("url.jpg", 40, 20, ExifInterface.ORIENTATION_NORMAL));
		activity.constructURL(OVERLAY);
		// With no key saved the address is kept exactly as given.
		assertEquals("no passkey: the address as it is", OVERLAY, activity.constructedURL);

		savePasskey("hidden-center%7c%7criverside");
		// A leading space and a lowercase placeholder still match, as does a key with lowercase
		// %7c. The result is trimmed and ends in .jpg, so this gives .../logos/riverside.jpg.
		activity.constructURL(" " + OVERLAY.toLowerCase());
		assertEquals("http://127.0.0.1:8480/logos/riverside.jpg", activity.constructedURL);

		savePasskey("hidden-center%7C%7Cdowntown");
		activity.constructURL(OVERLAY);
		// The newest key wins, giving downtown.
		assertEquals("http://127.0.0.1:8480/logos/downtown.jpg", activity.constructedURL);
		// An address without the placeholder is left as it is, including .png.
		activity.constructURL("http://127.0.0.1:8480/logos/fixed.png");
		assertEquals("http://127.0.0.1:8480/logos/fixed.png", activity.constructedURL);
	}
}
