/*
 * Stand-in for the public directions web service in its XML form
 * (GET <base>/maps/api/directions/xml?origin=lat,lng&destination=lat,lng&mode=walking|driving&sensor=false),
 * as read by driving/impl/GoogleXMLDrivingDirections. It is no routing server: it knows no roads.
 * From the two points it is given it makes an L-shaped route: first east or west along the origin's
 * latitude to the corner (origin latitude, destination longitude), then a turn to go north or south
 * to the destination. Each straight part is one step, with html_instructions ("Head <b>east</b>",
 * "Turn <b>left</b>" plus the "Destination will be ..." note on the last step), start_location,
 * end_location and distance (great-circle metres and text). Points on one line give one step,
 * equal points give status ZERO_RESULTS, and unreadable points give INVALID_REQUEST.
 * Runs in-process on 127.0.0.1 with an OS-chosen port; point the "DirectionsUrl" setting at getUrl().
 */
package com.brivoNia.gpsTrainer.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

public class DirectionsService
{
	private static final double EarthRadiusMeters = 6371000d;

	private HttpServer server;

	public void start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/maps/api/directions/xml", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				byte[] body = answer(MonitoringCollector.queryOf(exchange.getRequestURI().getRawQuery()))
						.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}

	public void stop()
	{
		if (server != null)
			server.stop(0);
		server = null;
	}

	/**
	 * @return Base address to put in the "DirectionsUrl" setting, e.g. http://127.0.0.1:41234
	 */
	public String getUrl()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * @return "lat,lng" as {lat, lng}, or null when unreadable.
	 */
	private static double[] pointOf(String text)
	{
		if (text == null)
			return null;
		String[] parts = text.split(",");
		if (parts.length != 2)
			return null;
		try
		{
			return new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) };
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	private static String answer(Map<String, String> query)
	{
		double[] origin = pointOf(query.get("origin"));
		double[] destination = pointOf(query.get("destination"));
		if (origin == null || destination == null)
			return response("INVALID_REQUEST", "");
		String travelMode = query.containsKey("mode") ? query.get("mode").toUpperCase(Locale.US) : "DRIVING";
		double[] corner = { origin[0], destination[1] };

		StringBuilder steps = new StringBuilder();
		String firstHeading = null;
		if (corner[1] != origin[1])
		{
			firstHeading = corner[1] > origin[1] ? "east" : "west";
			String instructions = "Head <b>" + firstHeading + "</b>";
			if (corner[0] == destination[0] && corner[1] == destination[1])
				instructions += destinationNote();
			steps.append(step(travelMode, origin, corner, instructions));
		}
		if (destination[0] != corner[0])
		{
			String heading = destination[0] > corner[0] ? "north" : "south";
			String instructions;
			if (firstHeading == null)
				instructions = "Head <b>" + heading + "</b>";
			else
			{
				// Turning from east to north, or from west to south, is a left turn.
				boolean left = firstHeading.equals("east") == heading.equals("north");
				instructions = "Turn <b>" + (left ? "left" : "right") + "</b>";
			}
			steps.append(step(travelMode, corner, destination, instructions + destinationNote()));
		}
		if (steps.length() == 0)
			return response("ZERO_RESULTS", "");

		double meters = distanceMeters(origin, corner) + distanceMeters(corner, destination);
		String route = "<route>\n<summary></summary>\n<leg>\n" + steps
				+ distance(meters)
				+ location("start_location", origin) + location("end_location", destination)
				+ "</leg>\n</route>\n";
		return response("OK", route);
	}

	private static String destinationNote()
	{
		return "<div style=\"font-size:0.9em\">Destination will be on the right</div>";
	}

	private static String response(String status, String routes)
	{
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DirectionsResponse>\n<status>" + status + "</status>\n"
				+ routes + "</DirectionsResponse>\n";
	}

	private static String step(String travelMode, double[] from, double[] to, String htmlInstructions)
	{
		return "<step>\n<travel_mode>" + escape(travelMode) + "</travel_mode>\n"
				+ location("start_location", from) + location("end_location", to)
				+ "<html_instructions>" + escape(htmlInstructions) + "</html_instructions>\n"
				+ distance(distanceMeters(from, to)) + "</step>\n";
	}

	private static String location(String name, double[] p)
	{
		return String.format(Locale.US, "<%s>\n<lat>%.7f</lat>\n<lng>%.7f</lng>\n</%s>\n", name, p[0], p[1], name);
	}

	private static String distance(double meters)
	{
		long value = Math.round(meters);
		String text = value < 1000 ? value + " m" : String.format(Locale.US, "%.1f km", meters / 1000d);
		return "<distance>\n<value>" + value + "</value>\n<text>" + text + "</text>\n</distance>\n";
	}

	/**
	 * Great-circle distance (haversine).
	 */
	private static double distanceMeters(double[] a, double[] b)
	{
		double dLat = Math.toRadians(b[0] - a[0]);
		double dLng = Math.toRadians(b[1] - a[1]);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a[0]))
				* Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EarthRadiusMeters * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
