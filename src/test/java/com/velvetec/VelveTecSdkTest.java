/*
 * Runs the VelveTec SDK's locator, monitor, client and helpers under Robolectric against three
 * local stub servers: one that reports the public IP, a verification engine and a wifi and cell
 * location service. All three are created in setUp and stopped in tearDown. setUp also leaves only
 * the GPS provider enabled and simulates a GPS fix. Listener callbacks append strings to heard;
 * waitFor pumps the main looper until a given count is reached and returns the newest, so tests
 * assert on ordered results of background work. Geopackets arrive encrypted and Base64-encoded and
 * are turned back into XML with ApiCrypter before checks.
 */
package com.velvetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.velvetec.client.Error;
import com.velvetec.client.VelveTecClient;
import com.velvetec.client.VelveTecClientException;
import com.velvetec.client.VelveTecClientListener;
import com.velvetec.core.EventListener;
import com.velvetec.core.LocationData;
import com.velvetec.location.CellData;
import com.velvetec.location.CellTower;
import com.velvetec.location.WifiData;
import com.velvetec.location.WifiGsmLocationService;
import com.velvetec.locator.VelveTecLocator;
import com.velvetec.locator.VelveTecLocatorListener;
import com.velvetec.monitor.VelveTecMonitor;
import com.velvetec.util.ApiCrypter;
import com.velvetec.util.TrueIp;
import com.velvetec.util.Utilites;
import com.velvetec.util.XMLUtilites;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.PublicIpServer;
import stubs.VerificationServer;
import stubs.WifiCellLocationServer;

@RunWith(RobolectricTestRunner.class)
public class VelveTecSdkTest {

	/**
	 * Copy-on-write lists tolerate callbacks adding from another thread while the test thread
	 * reads their size.
	 */
	private final List<String> heard = new CopyOnWriteArrayList<String>();
	private final List<Location> located = new CopyOnWriteArrayList<Location>();
	private Activity activity;
	private LocationManager locationManager;
	private PublicIpServer publicIp;
	private VerificationServer verification;
	private WifiCellLocationServer wifiCell;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// With the network provider off and GPS on, the SDK's location comes from the simulated
		// GPS fix.
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// This fix is the position for every test that does not move it.
		fix(38.5020, -90.3380);
		publicIp = new PublicIpServer();
		verification = new VerificationServer(38.5011, -90.3392, 2000);
		wifiCell = new WifiCellLocationServer();
	}

	@After
	public void tearDown() {
		publicIp.stop();
		verification.stop();
		wifiCell.stop();
	}

	private Location fix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// An accuracy of 12 shows up as acc="12.0" in the request XML; the current time keeps the
		// fix recent.
		fix.setAccuracy(12);
		fix.setTime(System.currentTimeMillis());
		// simulateLocation makes the fix the last known location and notifies registered
		// listeners.
		shadowOf(locationManager).simulateLocation(fix);
		return fix;
	}

	/** Runs the main looper until the listeners have heard count callbacks; returns the last. */
	private String waitFor(int count) throws InterruptedException {
		for (int i = 0; i < 1000 && heard.size() < count; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		assertEquals(count, heard.size());
		return heard.get(count - 1);
	}

	private static String unpack(String geopacket) {
		try {
			// NO_WRAP matches Base64 without line breaks; any decode or decrypt failure becomes an
			// AssertionError carrying the cause.
			return new String(new ApiCrypter().decrypt(Base64.decode(geopacket, Base64.NO_WRAP)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private VelveTecLocator locator() {
		VelveTecLocator locator = new VelveTecLocator(activity);
		locator.setTrueIpServiceUrl(publicIp.getUrl());
		locator.setUserId("player-1");
		locator.setGeolocationReason("login");
		locator.setEventListener(new VelveTecLocatorListener() {
			public void onGeoPacketPrepared(String geopacket) {
				heard.add(unpack(geopacket));
			}

			public void onGeoPacketFailed(int errorCode, String errorMessage) {
				// Failures are recorded as "code message", e.g. "1 Location services
				// unavailable.".
				heard.add(errorCode + " " + errorMessage);
			}
		});
		return locator;
	}

	private VelveTecMonitor monitor() {
		VelveTecMonitor monitor = new VelveTecMonitor(activity, new EventListener() {
			public void onVerificationPassed(String message) {
				heard.add("passed");
			}

			public void onVerificationFailed(String message) {
				heard.add("failed: " + message);
			}
		});
		// Starts with an old key and secret; the verification stub's first answer issues new ones,
		// as verificationGetsNewKeysThenPasses shows.
		monitor.updateUserData("player-1", "Player One", "old-key", "old-secret", verification.getUrl());
		monitor.setGeolocationReason("login");
		return monitor;
	}

	@Test
	public void geopacketCarriesTheDeviceData() throws Exception {
		locator().requestGeopacket();
		String xml = waitFor(1);
		// The packet carries the GPS fix, the IP reported by the local server, the user id, the
		// reason and the screen size.
		assertTrue(xml, xml.contains("<gps acc=\"12.0\" alt=\"0.0\" err=\"0\" id=\"uid\" lat=\"38.502\" lon=\"-90.338\"/>"));
		assertTrue(xml, xml.contains("<ip>127.0.0.1</ip>"));
		assertTrue(xml, xml.contains("<uid>player-1</uid>"));
		assertTrue(xml, xml.contains("<reason>login</reason>"));
		assertTrue(xml, xml.contains("<sres>"));
	}

	@Test
	public void geopacketFailsWithoutLocationOrNetwork() throws Exception {
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locator().requestGeopacket();
		// With GPS off the locator fails with code 1.
		assertEquals("1 Location services unavailable.", waitFor(1));

		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		locator().requestGeopacket();
		// With no active network as well, the failure is code 2; heard still holds the first
		// failure, so this one is the second entry.
		assertEquals("2 No internet connection found.", waitFor(2));
	}

	@Test
	public void requestXmlHoldsTheGpsFixProcessesRdpSessionsAndUser() {
		ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo();
		app.processName = "com.example.app";
		ActivityManager.RunningAppProcessInfo vnc = new ActivityManager.RunningAppProcessInfo();
		vnc.processName = "org.example.vncserver";
		// Two running processes are reported; only the vnc one is also listed under <rdp> as a
		// session.
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(app, vnc));
		new Utilites(activity).setUserName("Player One");

		// The empty IP string leaves out the <ip> element, and the Point is written as width x
		// height, 1080x1920.
		String xml = new XMLUtilites(activity).getRequestString(null, Arrays.asList("com.example.app", "org.example.vncserver"),
				new Point(1080, 1920), "", new LocationData(fix(38.6, -90.2)));
		assertTrue(xml, xml.contains("<gps acc=\"12.0\" alt=\"0.0\" err=\"0\" id=\"uid\" lat=\"38.6\" lon=\"-90.2\"/>"));
		// Sources without data are written as elements carrying err="204".
		assertTrue(xml, xml.contains("<wifi err=\"204\"/><gps err=\"204\"/>"));
		assertTrue(xml, xml.contains("<processes>com.example.app,org.example.vncserver</processes>"));
		assertTrue(xml, xml.contains("<sres>1080x1920</sres><rdp><sess name=\"org.example.vncserver\"/></rdp>"));
		assertTrue(xml, xml.contains("<uname>Player One</uname>"));
		assertFalse(xml, xml.contains("<ip>"));
	}

	@Test
	public void configRequestAsksForTheEngineSettings() {
		String xml = XMLUtilites.getConfigRequest("akey-1", "token-1", "02:00:00:00:00:00");
		// The config request asks for four engine settings, in this order, with the key, MAC and
		// token as attributes.
		assertTrue(xml, xml.contains("<conf_req akey=\"akey-1\" mac=\"02:00:00:00:00:00\" token=\"token-1\"><settings>"
				+ "<setting id=\"engine_url\"/><setting id=\"engine_ip_url\"/><setting id=\"detect_ip_by_engine\"/>"
				+ "<setting id=\"G_method_url\"/></settings></conf_req>"));
	}

	@Test
	public void verificationGetsNewKeysThenPasses() throws Exception {
		VelveTecMonitor monitor = monitor();
		monitor.requestVerification();
		// The first request with the old key gets new keys and fails, asking for a retry; the
		// second then passes.
		assertEquals("failed: New keys issued. Request the verification again.", waitFor(1));
		monitor.requestVerification();
		assertEquals("passed", waitFor(2));
		// requests holds the bodies sent to the stub, so index 1 is the second verification, which
		// names the user.
		assertTrue(verification.requests.get(1).contains("<uid>player-1</uid><uname>Player One</uname>"));
	}

	@Test
	public void verificationOutsideTheAreaFailsAndKeepsTheReason() throws Exception {
		VelveTecMonitor monitor = monitor();
		monitor.requestVerification();
		waitFor(1);
		// Moving the fix away from the first position makes the next verification fail as outside
		// the area.
		fix(40.0, -75.0);
		monitor.requestVerification();
		assertEquals("failed: Location outside the allowed area.", waitFor(2));
		assertEquals("login", monitor.getGeolocationReason());
		// The reason stays on the monitor, and the failure text is kept where
		// Utilites.getFailReason reads it.
		assertEquals("Location outside the allowed area.", new Utilites(activity).getFailReason());
		assertTrue(verification.requests.get(1).contains("<reason>login</reason>"));
	}

	@Test
	public void repeatedVerificationRunsUntilStopped() throws Exception {
		// RepeatGeolocation is an inner class, so it is created on a monitor instance.
		VelveTecMonitor.RepeatGeolocation repeat = monitor().new RepeatGeolocation();
		repeat.setTime(60000);
		// startRepeat and stopRepeat are not accessible from here, so they are opened by
		// reflection.
		Method start = VelveTecMonitor.RepeatGeolocation.class.getDeclaredMethod("startRepeat");
		Method stop = VelveTecMonitor.RepeatGeolocation.class.getDeclaredMethod("stopRepeat");
		start.setAccessible(true);
		stop.setAccessible(true);
		start.invoke(repeat);
		// Starting runs a verification at once; advancing the looper clock by the 60000 ms period
		// then triggers the second.
		waitFor(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals("passed", waitFor(2));
		stop.invoke(repeat);
		// After stopping, two more minutes of looper time plus a sleep for any request in flight
		// must add no third request.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, verification.requests.size());
	}

	/** A server error, at the verification or at the key request after no_client, is a failed connection. */
	@Test
	public void verificationServerErrorsAreConnectionFailures() throws Exception {
		List<String> asked = new CopyOnWriteArrayList<String>();
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		failing.createContext("/engine", exchange -> {
			asked.add(exchange.getRequestMethod());
			byte[] noClient = "<data><error_code>1</error_code><error_message>no_client</error_message></data>".getBytes(StandardCharsets.UTF_8);
			// size() is read after the add, so only the second request gets the no_client answer;
			// the first and third get a 500 with no body.
			boolean answered = asked.size() == 2;
			exchange.sendResponseHeaders(answered ? 200 : 500, answered ? noClient.length : -1);
			if (answered) {
				exchange.getResponseBody().write(noClient);
			}
			exchange.close();
		});
		failing.start();
		try {
			VelveTecMonitor monitor = monitor();
			// Points the monitor at the failing server, keeping the same key and secret.
			monitor.setCredentials("old-key", "old-secret", "http://127.0.0.1:" + failing.getAddress().getPort() + "/engine");
			for (int shown = 1; shown <= 2; shown++) {
				monitor.requestVerification();
				// Each round waits for one more error dialog; no listener callback fires for these
				// failures.
				for (int i = 0; i < 1000 && errorDialogs().size() < shown; i++) {
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
					Thread.sleep(10);
				}
				assertEquals(shown, errorDialogs().size());
				assertEquals("Connection failed", shadowOf(errorDialogs().get(shown - 1)).getTitle().toString());
			}
			// The sequence is the first verification POST, the second POST answered with
			// no_client, then the GET asking for keys, which also fails.
			assertEquals(Arrays.asList("POST", "POST", "GET"), asked);
			assertTrue(heard.isEmpty());
		} finally {
			failing.stop(0);
		}
	}

	private static List<AlertDialog> errorDialogs() {
		List<AlertDialog> shown = new ArrayList<AlertDialog>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// ProgressDialog extends AlertDialog, so it is excluded to count only error dialogs.
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
				shown.add((AlertDialog) dialog);
			}
		}
		return shown;
	}

	@Test
	public void malformedPublicIpAddressIsAnError() throws Exception {
		TrueIp trueIp = new TrueIp(activity);
		trueIp.setGeoServerUrl("no address");
		// TrueIp reports through a Message to this handler on the main looper.
		trueIp.requestTrueIpInfo(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				heard.add(msg.what + " " + msg.arg1);
			}
		});
		// A malformed address is reported with what 110 and arg1 2.
		assertEquals("110 2", waitFor(1));
	}

	private WifiGsmLocationService wifiCellService() {
		WifiGsmLocationService service = new WifiGsmLocationService(activity);
		service.setServiceUrl(wifiCell.getUrl());
		return service;
	}

	private Location locate(WifiGsmLocationService service, List<WifiData> wifi, CellData cell) throws InterruptedException {
		// Clearing first makes the returned location come from this request alone; located.get(0)
		// throws if nothing arrived in about five seconds.
		located.clear();
		// requestLocation returns true when the request is accepted and later calls the callback.
		assertTrue(service.requestLocation(wifi, cell, location -> located.add(location)));
		for (int i = 0; i < 500 && located.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		return located.get(0);
	}

	@Test
	public void wifiLocationComesFromTheKnownAccessPoints() throws Exception {
		List<ScanResult> scan = new ArrayList<ScanResult>();
		// The first two BSSIDs are known to the stub; the third is not.
		for (String bssid : new String[] { "00:1a:2b:3c:4d:5e", "00:1a:2b:3c:4d:5f", "00:00:00:00:00:01" }) {
			ScanResult accessPoint = new ScanResult();
			accessPoint.BSSID = bssid;
			accessPoint.level = -60;
			scan.add(accessPoint);
		}
		shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setScanResults(scan);
		WifiGsmLocationService service = wifiCellService();
		Location location = locate(service, Utilites.getWifiData(activity), null);
		assertEquals(0, service.getErrorCode());
		assertEquals(WifiGsmLocationService.LocationSource.WIFI_LOCATION, service.getLocationSource());
		assertEquals(WifiGsmLocationService.WIFI_GSM_PROVIDER, location.getProvider());
		// The location lies near the known access points, with accuracy 30 and the service's own
		// provider name.
		assertEquals(38.5014, location.getLatitude(), 1e-4);
		assertEquals(-90.3389, location.getLongitude(), 1e-4);
		assertEquals(30, location.getAccuracy(), 0);
	}

	@Test
	public void wifiCellLocationFallsBackToTheCellThenReportsTheError() throws Exception {
		WifiGsmLocationService service = wifiCellService();
		List<WifiData> unknownWifi = Arrays.asList(new WifiData("00:00:00:00:00:01", -70, 0, 1, Integer.MAX_VALUE));
		CellData cell = new CellData(310, 260, "gsm", "Example", Arrays.asList(new CellTower(17811, 7033, 310, 260, 0, -80, Integer.MAX_VALUE)));
		// With only an unknown access point, the service falls back to the GSM cell: source
		// WIFI_GSM_LOCATION, accuracy 1200.
		Location location = locate(service, unknownWifi, cell);
		assertEquals(WifiGsmLocationService.LocationSource.WIFI_GSM_LOCATION, service.getLocationSource());
		assertEquals(0, service.getErrorCode());
		assertEquals(38.505, location.getLatitude(), 1e-4);
		assertEquals(1200, location.getAccuracy(), 0);

		// With neither a known access point nor a cell, the callback still fires, and the error
		// code 404 and message are set on the service.
		locate(service, unknownWifi, null);
		assertEquals(404, service.getErrorCode());
		assertEquals("No known access point or cell tower.", service.getErrorMessage());
		// A null callback makes requestLocation return false at once.
		assertFalse(service.requestLocation(unknownWifi, cell, null));
	}

	@Test
	public void clientGeolocatesOnlyWithALicence() throws Exception {
		VelveTecClient client = new VelveTecClient(activity);
		try {
			// requestGeolocation throws VelveTecClientException while no listener is set.
			client.requestGeolocation();
			fail("no listener");
		} catch (VelveTecClientException expected) {
		}
		client.setEventListener(new VelveTecClientListener() {
			public void onGeolocationAvailable(String data) {
				heard.add(unpack(data));
			}

			public void onGeolocationFailed(Error errorCode, String errorMessage) {
				heard.add(errorCode + " " + errorMessage);
			}
		});
		client.setUserId("player-1");
		client.requestGeolocation();
		// With a listener and user id but no licence, the failure arrives as LICENSE_EXPIRED,
		// printed by its enum name.
		assertEquals("LICENSE_EXPIRED No valid licence.", waitFor(1));
	}
}
