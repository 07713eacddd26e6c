/*
 * Stand-in for the monitoring server of the bundled agent (com.elnetec.*) in the edition the agent
 * picks for an address like http://127.0.0.1:PORT, at the beacon path AdkSettings.getBeacon gives:
 *   GET  <beacon>?status=<{o:c|b:appId}>  state request; answered with the state line that
 *        Core's state parser reads: <prefix>(1,<active 0/1>,<send timeout 60..540 s>,<lifecycle>,
 *        <crash>,<error>) (the last three: 0 off, 1 any network, 2 WiFi only);
 *   GET  <beacon>?info=<URL-encoded beacon>  events; the decoded beacon is kept and the state line
 *        is answered;
 *   POST <beacon>?crash=  multipart/form-data crash upload (text parts "oa", "ocvb" and the zip as
 *        part "crash"); kept and answered with 200.
 * Everything received is kept in memory so that a run can read it: beacons(), statusRequests(),
 * crashUploads(), awaitBeacon(). Runs in-process on 127.0.0.1 with an OS-chosen port; point the
 * "UemServerUrl" setting (or ElnetecUEM.startup's agent path) at getUrl().
 */
package com.brivoNia.gpsTrainer.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MonitoringCollector
{
	/**
	 * One crash upload: its text parts by name and the uploaded file (the zipped trace).
	 */
	public static final class CrashUpload
	{
		private final Map<String, String> fields;
		private final byte[] file;

		CrashUpload(Map<String, String> fields, byte[] file)
		{
			this.fields = Collections.unmodifiableMap(fields);
			this.file = file;
		}

		/**
		 * @return text parts by name, e.g. "oa" (the crash event) and "ocvb" (the device segments)
		 */
		public Map<String, String> fields()
		{
			return fields;
		}

		/**
		 * @return content of the file part, or null when there was none
		 */
		public byte[] file()
		{
			return file;
		}
	}

	private HttpServer server;

	private final List<String> beacons = new ArrayList<String>();
	private final List<String> statusRequests = new ArrayList<String>();
	private final List<CrashUpload> crashUploads = new ArrayList<CrashUpload>();

	private volatile String stateLine = stateLine(true, 60, 1, 1, 1);

	/**
	 * Sets the state the server reports: UEM on or off, the send timeout in seconds (60..540) and
	 * the lifecycle, crash and error capture flags (0 off, 1 any network, 2 WiFi only). The
	 * default is on, 60 s, 1, 1, 1.
	 */
	public void setState(boolean active, int sendTimeoutSeconds, int lifecycle, int crash, int error)
	{
		stateLine = stateLine(active, sendTimeoutSeconds, lifecycle, crash, error);
	}

	private static String stateLine(boolean active, int sendTimeoutSeconds, int lifecycle, int crash, int error)
	{
		return "dynaTrace.c4(1," + (active ? 1 : 0) + "," + sendTimeoutSeconds + "," + lifecycle + ","
				+ crash + "," + error + ")";
	}

	public synchronized void start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/dynaTraceMonitor", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				try
				{
					int status = receive(exchange);
					byte[] body = (status == 200 ? stateLine : "").getBytes(StandardCharsets.UTF_8);
					exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
					exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
					OutputStream out = exchange.getResponseBody();
					out.write(body);
					out.close();
				}
				finally
				{
					exchange.close();
				}
			}
		});
		server.start();
	}

	public synchronized void stop()
	{
		if (server != null)
			server.stop(0);
		server = null;
	}

	/**
	 * @return Base address to put in the "UemServerUrl" setting, e.g. http://127.0.0.1:41234
	 */
	public synchronized String getUrl()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * @return the decoded beacons received so far ("{o:c...}{o:v...}[{o:b...}]{o:a...}..."), oldest first
	 */
	public List<String> beacons()
	{
		synchronized (beacons)
		{
			return new ArrayList<String>(beacons);
		}
	}

	/**
	 * @return the decoded status values of the state requests received so far, e.g. "{o:c|b:gpsTrainer 1.0}"
	 */
	public List<String> statusRequests()
	{
		synchronized (beacons)
		{
			return new ArrayList<String>(statusRequests);
		}
	}

	public List<CrashUpload> crashUploads()
	{
		synchronized (beacons)
		{
			return new ArrayList<CrashUpload>(crashUploads);
		}
	}

	/**
	 * Waits until a beacon containing text has arrived.
	 *
	 * @return whether one arrived within timeoutMillis
	 */
	public boolean awaitBeacon(String text, long timeoutMillis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		synchronized (beacons)
		{
			while (true)
			{
				for (String beacon : beacons)
					if (beacon.contains(text))
						return true;
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					return false;
				beacons.wait(left);
			}
		}
	}

	/**
	 * Keeps what the request carries.
	 *
	 * @return HTTP status to answer with
	 */
	private int receive(HttpExchange exchange) throws IOException
	{
		String method = exchange.getRequestMethod().toUpperCase(Locale.US);
		Map<String, String> query = queryOf(exchange.getRequestURI().getRawQuery());
		byte[] body = exchange.getRequestBody().readAllBytes();
		synchronized (beacons)
		{
			try
			{
				if (method.equals("GET") && query.containsKey("status"))
					statusRequests.add(query.get("status"));
				else if (method.equals("GET") && query.containsKey("info"))
					beacons.add(query.get("info"));
				else if (method.equals("POST") && query.containsKey("crash"))
					crashUploads.add(parseUpload(exchange.getRequestHeaders().getFirst("Content-Type"), body));
				else
					return 400;
				return 200;
			}
			finally
			{
				beacons.notifyAll();
			}
		}
	}

	/** Decodes a URL query; a name without "=" maps to "". DirectionsService uses it too. */
	static Map<String, String> queryOf(String rawQuery)
	{
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery == null)
			return query;
		for (String pair : rawQuery.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			else if (pair.length() > 0)
				query.put(URLDecoder.decode(pair, StandardCharsets.UTF_8), "");
		}
		return query;
	}

	/**
	 * Splits a multipart/form-data body into its text parts and its file part.
	 */
	private static CrashUpload parseUpload(String contentType, byte[] body)
	{
		Map<String, String> fields = new HashMap<String, String>();
		byte[] file = null;
		String boundary = null;
		if (contentType != null)
			for (String param : contentType.split(";"))
			{
				String p = param.trim();
				if (p.toLowerCase(Locale.US).startsWith("boundary="))
					boundary = p.substring("boundary=".length()).replace("\"", "");
			}
		if (boundary == null)
			return new CrashUpload(fields, body);

		// ISO-8859-1 maps each byte to one char, so the file bytes come back unchanged
		String all = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		for (String part : all.split(java.util.regex.Pattern.quote(delimiter)))
		{
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0)
				continue;
			String headers = part.substring(0, headerEnd);
			String content = part.substring(headerEnd + 4);
			if (content.endsWith("\r\n"))
				content = content.substring(0, content.length() - 2);
			String name = headerParam(headers, "name");
			if (name == null)
				continue;
			byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			if (headerParam(headers, "filename") != null)
				file = bytes;
			else
				fields.put(name, new String(bytes, StandardCharsets.UTF_8));
		}
		return new CrashUpload(fields, file);
	}

	/**
	 * @return the value of key="value" in the part's Content-Disposition header, or null
	 */
	private static String headerParam(String headers, String key)
	{
		for (String line : headers.split("\r\n"))
		{
			if (!line.toLowerCase(Locale.US).startsWith("content-disposition:"))
				continue;
			for (String param : line.split(";"))
			{
				String p = param.trim();
				if (p.startsWith(key + "=\""))
					return p.substring(key.length() + 2, p.length() - 1);
			}
		}
		return null;
	}
}
