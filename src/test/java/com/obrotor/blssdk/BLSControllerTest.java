/*
 * Robolectric tests that drive a BLSController against a local BlsServer. Each test seeds a gps
 * fix through the LocationManager shadow, starts the controller, then runs the main looper until
 * an expected number of client callbacks has been recorded in heard. The callbacks and the raw
 * requests recorded by the server are compared with expected strings.
 */
package com.obrotor.blssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.BlsServer;

/**
 * The Robolectric runner provides the activity, the LocationManager shadow and the controllable
 * main looper used throughout.
 */
@RunWith(RobolectricTestRunner.class)
public class BLSControllerTest {

	/**
	 * The server records each request as its path, a blank line, then the form body. The first
	 * tracking request must begin with this prefix.
	 */
	private static final String START = "/bls/StartPlayerTracking/operator-1/player-1/BySession/session-1\n\n";

	/**
	 * Appended by the client's callbacks and read by waitFor between looper runs and sleeps, hence
	 * a copy-on-write list.
	 */
	private final List<String> heard = new CopyOnWriteArrayList<String>();
	/**
	 * A no-op by default. A test replaces it to act at the moment setup starts.
	 */
	private Runnable onSetupStarted = () -> {
	};
	/**
	 * Records each callback as a short string, and failures as "CODE: message", in the order
	 * heard.
	 */
	private final BLSClientInterface client = new BLSClientInterface() {
		public void onBallyLocationServicePlayerTrackingSetupStarted() {
			heard.add("setup started");
			onSetupStarted.run();
		}

		public void onBallyLocationServicePlayerTrackingSetupEnded() {
			heard.add("setup ended");
		}

		public void onBallyLocationServicePlayerTrackingStarted() {
			heard.add("started");
		}

		public void onBallyLocationServicePlayerTrackingEnded() {
			heard.add("ended");
		}

		public void onBallyLocationServicePlayerTrackingSucceeded() {
			heard.add("succeeded");
		}

		public void onBallyLocationServicePlayerTrackingFailed(BLSErrorCode errorCode, String errorMessage) {
			heard.add(errorCode + ": " + errorMessage);
		}
	};
	private Activity activity;
	private LocationManager locationManager;
	private BlsServer bls;
	private BLSController controller;

	@Before
	public void setUp() throws Exception {
		// Each test starts with gps enabled, an accurate fix at the tracked point, and a server
		// polling every 60 s. A second poll therefore never happens inside a test unless
		// pollEverySecond is called.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Accuracy 12 is accepted. The request writes this fix as latitude=38.502000 and
		// accuracy=12.000000.
		fix(38.5020, -90.3380, 12);
		bls = new BlsServer(38.5011, -90.3392, 2000, 50, 60);
	}

	@After
	public void tearDown() {
		// Null when a test never assigns the field, as in largeScreensAreTablets.
		if (controller != null) {
			controller.deactivate();
		}
		bls.stop();
	}

	/**
	 * Builds a gps Location stamped with the current time and hands it to the shadow, which
	 * delivers it as a fix.
	 */
	private void fix(double latitude, double longitude, float accuracy) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(accuracy);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locationManager).simulateLocation(fix);
	}

	/** The stand-in answers nextRequestIn 1 s, so polling goes on after InRange every second. */
	private void pollEverySecond() throws Exception {
		// Stops the old server before replacing it, so only one runs at a time.
		bls.stop();
		bls = new BlsServer(38.5011, -90.3392, 2000, 50, 1);
	}

	/**
	 * Creates the controller through the session-hash factory, then points both service URLs at
	 * the local server.
	 */
	private void start() {
		controller = BLSController.createBLSControllerWithSessionHash(client, activity, "session-1", "operator-1",
				"player-1", "5550100", "Blackjack", "login");
		controller.setLocationServiceUrl(bls.getLocationServiceUrl());
		controller.setLicenceServiceUrl(bls.getLicenceServiceUrl());
	}

	/** Runs the main looper until the client has heard count callbacks in all; returns them. */
	private List<String> waitFor(int count) throws InterruptedException {
		// At most 1000 rounds of 10 ms of looper time plus 10 ms of real sleep. The sleep lets
		// background threads make progress.
		for (int i = 0; i < 1000 && heard.size() < count; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		// An exact match, so the test fails when fewer than count callbacks arrived and also when
		// more arrived before the check.
		assertEquals(count, heard.size());
		return heard;
	}

	/** Starts tracking in range and waits for its first answer. */
	private void tracking() throws InterruptedException {
		start();
		// These are the first three callbacks of an in-range start.
		assertEquals(Arrays.asList("setup started", "setup ended", "succeeded"), waitFor(3));
	}

	/**
	 * With 1 s polling, a second cycle follows the first and adds started, ended and succeeded.
	 * Its request uses the TrackPlayer path.
	 */
	@Test
	public void trackingStartsInRangeThenPollsWithItsTrackingId() throws Exception {
		pollEverySecond();
		tracking();
		// Coordinates and accuracy are written with six decimals, and the form ends its fixed part
		// with accuracy.
		assertTrue(bls.requests.get(0).startsWith(START + "latitude=38.502000&longitude=-90.338000&geocomply=null&deviceType=Android&game=Blackjack&phoneNumber=5550100&accuracy=12.000000"));
		assertEquals(Arrays.asList("setup started", "setup ended", "succeeded", "started", "ended", "succeeded"), waitFor(6));
		assertTrue(bls.requests.get(1).startsWith("/bls/TrackPlayer/operator-1/player-1/"));
	}

	/**
	 * Under Locale.GERMANY, a locale-dependent formatter would write decimal commas. The expected
	 * body keeps dots, and the phone number "+1 555 0100" must be encoded as %2B1%20555%200100.
	 */
	@Test
	public void formIsWrittenTheSameInEveryLocale() throws Exception {
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			controller = BLSController.createBLSControllerWithSessionHash(client, activity, "session-1", "operator-1",
					"player-1", "+1 555 0100", "Blackjack", "login");
			controller.setLocationServiceUrl(bls.getLocationServiceUrl());
			// Only the location URL is set here, yet the three setup callbacks are still awaited.
			waitFor(3);
		} finally {
			Locale.setDefault(locale);
		}
		assertTrue(bls.requests.get(0).startsWith(START + "latitude=38.502000&longitude=-90.338000&geocomply=null&deviceType=Android&game=Blackjack&phoneNumber=%2B1%20555%200100&accuracy=12.000000"));
	}

	/**
	 * A fix at 40, -75 makes the third callback a BLS_ERROR. A fix at the tracked point with
	 * accuracy 800 then makes the sixth a GEOPACKET_GENERATION_ERROR.
	 */
	@Test
	public void outOfRangeAndCoarseFixesFail() throws Exception {
		fix(40.0, -75.0, 12);
		start();
		assertEquals("BLS_ERROR: You are outside the allowed playing locations. You can resume playing once you are within allowed locations.", waitFor(3).get(2));

		fix(38.5020, -90.3380, 800);
		// Runs another cycle by hand, adding three more callbacks.
		controller.triggerBLS(null);
		assertEquals("GEOPACKET_GENERATION_ERROR: Cannot verify your location.", waitFor(6).get(5));
	}

	/**
	 * A fresh server does not know the first tracking id. The sixth callback is its 404 and the
	 * seventh is the mismatch; the fourth and fifth are not checked.
	 */
	@Test
	public void anotherTrackingIdIsAMismatch() throws Exception {
		tracking();
		BlsServer restarted = new BlsServer(38.5011, -90.3392, 2000, 50, 60);
		controller.setLocationServiceUrl(restarted.getLocationServiceUrl());
		controller.triggerBLS(null);
		List<String> all = waitFor(7);
		restarted.stop();
		assertTrue(all.get(5).startsWith("BLS_ERROR: errorCode: 404"));
		assertEquals("TRACKINGID_MISMATCH: The tracking ID recieved does not match previous tracking ID.", all.get(6));
	}

	@Test
	public void unreadableAnswerIsABlsError() throws Exception {
		// Created only to obtain a URL and stopped at once, so the controller's request gets no
		// readable answer.
		BlsServer down = new BlsServer(0, 0, 0, 0, 60);
		String url = down.getLocationServiceUrl();
		down.stop();
		start();
		// Replaces the URL that start set, pointing the controller at the stopped server.
		controller.setLocationServiceUrl(url);
		assertEquals("BLS_ERROR: JSON from BLS could not be properly parsed.", waitFor(2).get(1));
	}

	/**
	 * With both providers disabled and no last gps fix, each of the first two callbacks reports
	 * disabled services and no request reaches the server.
	 */
	@Test
	public void noLocationIsReported() throws Exception {
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		start();
		assertEquals(Arrays.asList("LOCATION_SERVICES_DISABLED: Location services are not enabled.",
				"LOCATION_SERVICES_DISABLED: Location services are not enabled."), waitFor(2));
		assertTrue(bls.requests.isEmpty());

		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		fix(38.5020, -90.3380, 12);
		controller.triggerBLS(null); // the next tick
		// After gps is enabled and a fix given, the fifth callback is succeeded, and exactly one
		// request has reached the server in total.
		assertEquals("succeeded", waitFor(5).get(4));
		assertEquals(1, bls.requests.size());
	}

	@Test
	public void licenceIsAskedForAndRefused() throws Exception {
		BlsServer down = new BlsServer(0, 0, 0, 0, 60);
		down.stop();
		// Uses the constructor directly rather than the factory, and calls getVelveTecLicence by
		// hand.
		BLSController unreachable = new BLSController(client, activity, "session-1", "operator-1", "player-1", "5550100",
				"Blackjack", "login");
		unreachable.setLicenceServiceUrl(down.getLicenceServiceUrl());
		unreachable.getVelveTecLicence(); // its failed answer is only printed, before the next request's
		// This local variable hides the field, so tearDown does not deactivate it.
		BLSController controller = new BLSController(client, activity, "session-1", "operator-1", "player-1", "5550100",
				"Blackjack", "login");
		controller.setLicenceServiceUrl(bls.getLicenceServiceUrl());
		controller.getVelveTecLicence();
		waitFor(1);
		assertTrue(bls.requests.contains("/licence?operatorID=operator-1"));
		assertEquals("GEOPACKET_GENERATION_ERROR: Cannot verify your location.", heard.get(0));
	}

	/**
	 * deactivate is called from inside the setup-started callback. Setup still ends and the
	 * in-flight answer still succeeds, but the location listeners are gone and 2.5 s of 1 s
	 * polling produce no second request and no started callback.
	 */
	@Test
	public void deactivateStopsUpdatesAndPolling() throws Exception {
		pollEverySecond();
		onSetupStarted = () -> controller.deactivate(); // while the first request is on its way
		tracking();
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
		Thread.sleep(2500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, bls.requests.size());
		assertFalse(heard.contains("started"));
	}

	/**
	 * The large qualifier makes Robolectric report a large screen, and isTablet must then return
	 * true.
	 */
	@Test
	@Config(qualifiers = "large")
	public void largeScreensAreTablets() {
		assertTrue(BLSController.isTablet(activity));
	}
}
