/*
 * Tests that an uncaught exception on a worker thread is uploaded to the local collector as one
 * crash. startApp starts the agent. The worker thread throws, and the test checks the upload's
 * "oa" field against a pattern holding the exception type and message. It then checks that the
 * attached zip's first entry, crash.log, has the stack trace. The JVM-wide default uncaught
 * handler is saved before the test and put back after it.
 */
package com.brivoNia.gpsTrainer;

import com.brivoNia.gpsTrainer.stubs.MonitoringCollector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A crash shuts the agent down, so this class holds only the crash.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitoringCrashTest {
	private final MonitoringCollector collector = new MonitoringCollector();
	@Rule
	public final ExternalResource running = MonitoringRun.running(collector);
	private Thread.UncaughtExceptionHandler defaultHandler;

	@Before
	public void keepDefaultHandler() {
		// The default handler is JVM-wide state, so saving it here and restoring it after the test
		// keeps a handler set during the test from reaching later tests.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@After
	public void restoreDefaultHandler() {
		Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
	}

	@Test
	public void uncaughtExceptionIsRecordedAsACrash() throws Exception {
		MonitoringRun.startApp(collector);

		Thread worker = new Thread(new Runnable() {
			public void run() {
				throw new IllegalStateException("checkpoint table lost");
			}
		});
		worker.start();
		// The uncaught handler runs on the dying thread itself, so join also waits for the crash
		// handling; 10 s bounds the wait.
		worker.join(10000);

		assertEquals(1, collector.crashUploads().size());
		MonitoringCollector.CrashUpload crash = collector.crashUploads().get(0);
		// The field value is also the failure message, so a mismatch prints what was sent.
		assertTrue(crash.fields().get("oa"), crash.fields().get("oa")
			.matches("\\{o:a\\|a:Crash_GPS Trainer\\|e:6\\|r:3\\|.*\\|q:java.lang.IllegalStateException; checkpoint table lost\\|.*"));
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(crash.file()));
		assertEquals("crash.log", zip.getNextEntry().getName());
		String trace = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
		// The anonymous Runnable above compiles to the class MonitoringCrashTest$1, so this line
		// proves the trace comes from the worker thread.
		assertTrue(trace, trace.contains("at " + MonitoringCrashTest.class.getName() + "$1.run("));
	}
}
