/*
 * Drives the location SDK end to end under Robolectric. A precise simulated gps fix is fed to the
 * shadow location manager. A locator then asks for a geopacket using the local public-IP server,
 * and a monitor asks twice for verification from the local verification server. Every listener
 * callback appends a line to heard, and waitForCallback pumps the main looper until that list
 * grows, then prints its newest entry, so each request is followed by one wait before the next is
 * made.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.velvetec.core.EventListener;
import com.velvetec.locator.VelveTecLocator;
import com.velvetec.locator.VelveTecLocatorListener;
import com.velvetec.monitor.VelveTecMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.PublicIpServer;
import stubs.VerificationServer;

/**
 * The VelveTec SDK on a phone with a gps fix: a geopacket, then two verifications against the
 * verification server stand-in (the first gets new keys, the second passes), printing what the
 * listeners get.
 */
@RunWith(RobolectricTestRunner.class)
public class VelveTecExample {

	/**
	 * Callback lines in arrival order; waitForCallback watches only its size.
	 */
	private final List<String> heard = new ArrayList<String>();

	private void waitForCallback() throws InterruptedException {
		int before = heard.size();
		// At most 1000 rounds of a 10 ms idle plus a 10 ms sleep, about 20 seconds, ending as soon
		// as a new entry appears.
		for (int i = 0; i < 1000 && heard.size() == before; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		// If nothing new arrived, this prints the previous entry again, or throws
		// IndexOutOfBoundsException while heard is still empty.
		System.out.println(heard.get(heard.size() - 1));
	}

	@Test
	public void run() throws Exception {
		VerificationServer verification = new VerificationServer(38.5011, -90.3392, 2000);
		PublicIpServer publicIp = new PublicIpServer();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(38.5020);
		fix.setLongitude(-90.3380);
		fix.setAccuracy(12);
		fix.setTime(System.currentTimeMillis());
		// The fix is simulated before any SDK object is built, so it is already in place when the
		// locator and monitor start.
		shadowOf(locationManager).simulateLocation(fix);

		VelveTecLocator locator = new VelveTecLocator(activity);
		locator.setTrueIpServiceUrl(publicIp.getUrl());
		locator.setUserId("player-1");
		locator.setGeolocationReason("login");
		locator.setEventListener(new VelveTecLocatorListener() {
			public void onGeoPacketPrepared(String geopacket) {
				heard.add("onGeoPacketPrepared: " + geopacket);
			}

			public void onGeoPacketFailed(int errorCode, String errorMessage) {
				heard.add("onGeoPacketFailed: " + errorCode + " " + errorMessage);
			}
		});
		// The request returns at once; its outcome comes only through the listener, hence the wait
		// that follows.
		locator.requestGeopacket();
		waitForCallback();

		VelveTecMonitor monitor = new VelveTecMonitor(activity, new EventListener() {
			public void onVerificationPassed(String message) {
				heard.add("onVerificationPassed: " + message);
			}

			public void onVerificationFailed(String message) {
				heard.add("onVerificationFailed: " + message);
			}
		});
		monitor.updateUserData("player-1", "Player One", "old-api-key", "old-secret-key", verification.getUrl());
		monitor.requestVerification();
		waitForCallback();
		// The same monitor is used again, so any state the first exchange left in it carries into
		// this request.
		monitor.requestVerification();
		waitForCallback();
		// Prints the server's last recorded request, the one made by the second verification.
		System.out.println("request sent: " + verification.requests.get(verification.requests.size() - 1));
		verification.stop();
		publicIp.stop();
	}
}
