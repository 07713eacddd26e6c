package com.brivoNia.gpsTrainer.driving.impl;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.maps.GeoPoint;
import com.brivoNia.gpsTrainer.Utilities;
import com.brivoNia.gpsTrainer.driving.DrivingDirections;
import com.brivoNia.gpsTrainer.driving.Route;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * {@link DrivingDirections} read from the XML form of a directions service. The service's base
 * address is the "DirectionsUrl" setting; the request is
 * base/maps/api/directions/xml?origin=lat,lng&amp;destination=lat,lng&amp;mode=walking&amp;sensor=false.
 * Each step of the answer becomes a {@link PlacemarkImpl} at the step's start (where its
 * instruction applies), with the instruction as plain text and the step's distance text.
 */
public class GoogleXMLDrivingDirections implements DrivingDirections
{
	private static final String TAG = "GoogleXMLDrivingDirections";
	/**
	 * Setting that holds the base address of the directions service.
	 */
	private static final String DirectionsUrlKey = "DirectionsUrl";
	/**
	 * Base address used when the setting is absent.
	 */
	private static final String DefaultDirectionsUrl = "https://maps.googleapis.com";
	private static final int TimeoutMillis = 15000;

	private Context context;

	public GoogleXMLDrivingDirections(Context context)
	{
		this.context = context;
	}

	/**
	 * Asks for the route on a background task and tells the listener on the main thread.
	 */
	@Override
	public void driveTo(final LatLng from, final LatLng to, final Mode mode, final IDirectionsListener listener)
	{
		new AsyncTask<Void, Void, Route>()
		{
			@Override
			protected Route doInBackground(Void... params)
			{
				return getRoute(mode, from, to);
			}

			@Override
			protected void onPostExecute(Route route)
			{
				if (route != null)
					listener.onDirectionsAvailable(route, mode);
				else
					listener.onDirectionsNotAvailable();
			}
		}.execute();
	}

	/**
	 * Asks the service for the route and waits for the answer.
	 * 
	 * @return The first route of the answer, or null when the service does not answer, answers
	 *         with an error status, or its answer cannot be read.
	 */
	public Route getRoute(Mode mode, LatLng from, LatLng to)
	{
		HttpURLConnection connection = null;
		try
		{
			URL url = new URL(getBaseUrl() + "/maps/api/directions/xml?origin=" + toParameter(from)
					+ "&destination=" + toParameter(to) + "&mode=" + mode.name().toLowerCase(Locale.US)
					+ "&sensor=false");
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(TimeoutMillis);
			connection.setReadTimeout(TimeoutMillis);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				Log.w(TAG, "Directions service answered " + connection.getResponseCode());
				return null;
			}
			String xml = Utilities.convertStreamToString(connection.getInputStream());
			return parseRoute(xml);
		}
		catch (Exception e)
		{
			Log.w(TAG, "No directions", e);
			return null;
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	private String getBaseUrl()
	{
		String base = PreferenceManager.getDefaultSharedPreferences(context).getString(DirectionsUrlKey,
				DefaultDirectionsUrl);
		while (base.endsWith("/"))
			base = base.substring(0, base.length() - 1);
		return base;
	}

	private static String toParameter(LatLng p)
	{
		return String.format(Locale.US, "%.6f,%.6f", p.latitude, p.longitude);
	}

	/**
	 * Reads the first route of a DirectionsResponse document.
	 * 
	 * @return The route, or null when the status is not OK or there is no route.
	 */
	private static Route parseRoute(String xml) throws Exception
	{
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml)));
		Element response = document.getDocumentElement();
		String status = childText(response, "status");
		if (!"OK".equals(status))
		{
			Log.w(TAG, "Directions status " + status);
			return null;
		}
		Element routeElement = firstChild(response, "route");
		if (routeElement == null)
			return null;
		RouteImpl route = new RouteImpl();
		for (Element leg : children(routeElement, "leg"))
		{
			for (Element step : children(leg, "step"))
			{
				LatLng start = toLatLng(firstChild(step, "start_location"));
				LatLng end = toLatLng(firstChild(step, "end_location"));
				if (route.getGeoPoints().isEmpty())
					route.addGeoPoint(toGeoPoint(start));
				route.addGeoPoint(toGeoPoint(end));
				PlacemarkImpl placemark = new PlacemarkImpl();
				placemark.setLocation(start);
				String instructions = childText(step, "html_instructions");
				placemark.setInstructions(instructions == null ? "" : Utilities.stripHtml(instructions).trim());
				placemark.setDistance(childText(firstChild(step, "distance"), "text"));
				route.addPlacemark(placemark);
			}
			// Requests name no waypoints, so the answer has one leg and its distance is the route's.
			if (route.getTotalDistance() == null)
				route.setTotalDistance(childText(firstChild(leg, "distance"), "text"));
		}
		return route;
	}

	private static LatLng toLatLng(Element location)
	{
		return new LatLng(Double.parseDouble(childText(location, "lat")),
				Double.parseDouble(childText(location, "lng")));
	}

	private static GeoPoint toGeoPoint(LatLng p)
	{
		return new GeoPoint((int) Math.round(p.latitude * 1E6), (int) Math.round(p.longitude * 1E6));
	}

	private static List<Element> children(Element parent, String name)
	{
		List<Element> result = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName()))
				result.add((Element) n);
		return result;
	}

	private static Element firstChild(Element parent, String name)
	{
		if (parent == null)
			return null;
		List<Element> found = children(parent, name);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * @return Text of the named child element, or null when parent or child is missing.
	 */
	private static String childText(Element parent, String name)
	{
		Element child = firstChild(parent, name);
		return child == null ? null : child.getTextContent().trim();
	}
}
