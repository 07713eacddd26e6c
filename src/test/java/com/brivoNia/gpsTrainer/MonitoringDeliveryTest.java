/*
 * Tests how the agent sends its events to the local collector and how its HTTP client answers.
 * Most tests start the app through MonitoringRun, log warnings through Logging, call flushEvents
 * and wait for matching beacons. The tests cover sending each event once, a GSM network with
 * unknown signal strength, a request the collector refuses, an HTTPS server whose certificate
 * names another host, and storing events after the agent's database could not be opened. The
 * collector rule starts and stops the collector around each test.
 */
package com.brivoNia.gpsTrainer;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.brivoNia.gpsTrainer.activity.LoginActivity;
import com.brivoNia.gpsTrainer.stubs.MonitoringCollector;
import com.elnetec.apm.uem.mobile.android.AdkHttpClient;
import com.elnetec.apm.uem.mobile.android.ElnetecUEM;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Callable;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MonitoringDeliveryTest {
	private final MonitoringCollector collector = new MonitoringCollector();

	@Rule
	public final ExternalResource running = MonitoringRun.running(collector);

	@Test
	public void eachEventIsSentOnce() throws Exception {
		LoginActivity login = MonitoringRun.startApp(collector);

		// one error per send; the sender handles the next one only after it is done with the last
		for (int i = 1; i <= 6; i++) {
			Logging.getLogErrors(login).LogWarning("Find failed after " + i + " s");
			ElnetecUEM.flushEvents();
			assertTrue(collector.awaitBeacon("|a:Find failed after " + i + " s|", 10000));
		}
		// Counts the copies of each of the first five warnings among all beacons received; if an
		// earlier event were sent again together with a later one, its count would be 2.
		for (int i = 1; i <= 5; i++) {
			int copies = 0;
			for (String beacon : collector.beacons())
				if (beacon.contains("|a:Find failed after " + i + " s|"))
					copies++;
			assertEquals("copies of error " + i, 1, copies);
		}
	}

	@Test
	public void unknownGsmSignalIsSentAsNone() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MonitoringRun.pointAgentAt(app, collector);
		// a GSM phone on a mobile network
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
			ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		// Sets the network's type name directly through reflection.
		ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);
		final ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		MonitoringRun.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the agent is capturing and has registered a phone listener; a
				// signal-strength change set before then would not reach it.
				return ElnetecUEM.uemCaptureStatus() == 2 && phone.getListener() != null;
			}
		}, 10000);

		// the phone reports an unknown signal strength (99)
		phone.setSignalStrength(SignalStrengthBuilder.newBuilder().build());
		Logging.getLogErrors(login).LogWarning("Find failed without signal");
		ElnetecUEM.flushEvents();

		assertTrue(collector.awaitBeacon("|a:Find failed without signal|", 10000));
		// Checks every beacon carrying the warning, not just the first one, for the mobile network
		// field and the -200 signal field.
		for (String beacon : collector.beacons())
			if (beacon.contains("|a:Find failed without signal|"))
				assertTrue(beacon, beacon.contains("|g:Mobile|") && beacon.contains("|p:-200|"));
	}

	@Test
	public void refusedRequestReportsTheServersStatus() throws Exception {
		// the collector refuses a request that is neither a state request nor a beacon
		AdkHttpClient.AdkResponse response = new AdkHttpClient(false, null)
			.execGet(collector.getUrl() + "/dynaTraceMonitor?other=1", null);

		// The collector's 400 comes back as the response code and is not turned into another
		// value.
		assertEquals(400, response.getCode());
	}

	@Test
	public void httpsServerShowingAnotherHostsCertificateIsRefused() throws Exception {
		// the app starts the agent accepting any certificate
		MonitoringRun.startApp(collector);
		// a server at 127.0.0.1 whose certificate names only localhost
		File keys = new File(RuntimeEnvironment.getApplication().getCacheDir(), "server.p12");
		// Writes a new RSA key pair into a PKCS12 store whose certificate names localhost both in
		// its CN and as its only subject alternative name; exit code 0 shows keytool succeeded.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
			"-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "password", "-alias", "server",
			"-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(KeyStore.getInstance(keys, "password".toCharArray()), "password".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		// Port 0 lets the system pick a free port, which is read back from getAddress() for the
		// request.
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// Answers 200 with no body (-1 length), so a 200 response would show the
				// connection was accepted.
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			}
		});
		server.start();
		try {
			AdkHttpClient.AdkResponse response = new AdkHttpClient(true, null)
				.execGet("https://127.0.0.1:" + server.getAddress().getPort() + "/", null);
			assertEquals(500, response.getCode());
		} finally {
			// Runs even when the assertion fails, so the server thread and its port do not outlive
			// the test.
			server.stop(0);
		}
	}

	@Test
	public void eventsAreStillStoredAfterTheDatabaseCouldNotBeOpened() throws Exception {
		LoginActivity login = MonitoringRun.startApp(collector);

		// the agent's database can't be opened while a folder stands in its place; the agent keeps
		// the database of its first start in the JVM, which this test is (JUnit runs it first here)
		File db = login.getDatabasePath("GmDb");
		File aside = new File(db.getPath() + ".aside");
		// Both the rename and the new folder must succeed; otherwise the database file would still
		// be there and the test would prove nothing.
		assertTrue(db.renameTo(aside) && db.mkdir());
		Logging.getLogErrors(login).LogWarning("Find failed while the database was away");
		// Gives the agent time to try to store the first warning while the folder is in the way.
		Thread.sleep(1000);
		// Puts the original database file back.
		assertTrue(db.delete() && aside.renameTo(db));

		Logging.getLogErrors(login).LogWarning("Find failed after the database came back");
		ElnetecUEM.flushEvents();
		// Only the warning logged after the database came back is awaited; the one logged while it
		// was away is not checked.
		assertTrue(collector.awaitBeacon("|a:Find failed after the database came back|", 10000));
	}
}
