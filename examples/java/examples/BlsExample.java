package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.obrotor.blssdk.BLSClientInterface;
import com.obrotor.blssdk.BLSController;
import com.obrotor.blssdk.BLSErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubs.BlsServer;

/**
 * The BLS SDK tracking a player against the BLS service stand-in: an activity whose
 * BLSClientInterface prints each callback sees tracking set up with a precise fix in range, then a
 * coarse fix that asks for a VelveTec geolocation (which fails: no licence), then the licence
 * service's refusal, and tracking stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class BlsExample {

	private int callbacks;

	private void print(String callback) {
		System.out.println(callback);
		callbacks++;
	}

	/** Lets the controller work until the client has heard the given number of callbacks more. */
	private void waitFor(int more) throws InterruptedException {
		int until = callbacks + more;
		for (int i = 0; i < 1000 && callbacks < until; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}

	private static void fix(LocationManager locationManager, double latitude, double longitude, float accuracy) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(accuracy);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locationManager).simulateLocation(fix);
	}

	@Test
	public void run() throws Exception {
		BlsServer bls = new BlsServer(38.5011, -90.3392, 2000, 50, 60);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		fix(locationManager, 38.5020, -90.3380, 12);

		BLSClientInterface client = new BLSClientInterface() {
			public void onBallyLocationServicePlayerTrackingSetupStarted() {
				print("tracking setup started");
			}

			public void onBallyLocationServicePlayerTrackingSetupEnded() {
				print("tracking setup ended");
			}

			public void onBallyLocationServicePlayerTrackingStarted() {
				print("tracking started");
			}

			public void onBallyLocationServicePlayerTrackingEnded() {
				print("tracking ended");
			}

			public void onBallyLocationServicePlayerTrackingSucceeded() {
				print("tracking succeeded");
			}

			public void onBallyLocationServicePlayerTrackingFailed(BLSErrorCode errorCode, String errorMessage) {
				print("tracking failed: " + errorCode + ": " + errorMessage);
			}
		};
		BLSController controller = BLSController.createBLSControllerWithSessionHash(client, activity, "session-hash",
				"operator-1", "player-1", "5550100", "Blackjack", "login");
		controller.setLocationServiceUrl(bls.getLocationServiceUrl());
		controller.setLicenceServiceUrl(bls.getLicenceServiceUrl());
		waitFor(3);

		System.out.println("-- a coarse fix");
		fix(locationManager, 38.5020, -90.3380, 800);
		controller.triggerBLS(null);
		waitFor(3);

		System.out.println("-- the licence");
		controller.getVelveTecLicence();
		waitFor(1);
		controller.deactivate();
		bls.stop();
	}
}
