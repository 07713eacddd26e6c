// Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Play services maps), which
// the registry does not serve. It inflates from a layout's
// <fragment android:name="com.google.android.gms.maps.SupportMapFragment"> (or class="...") with a
// plain, empty view, and hands out the GoogleMap stand-in that belongs to that view.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment
{
	private GoogleMap map;

	public SupportMapFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = new View(getActivity());
		map = new GoogleMap(view);
		return view;
	}

	/** As in the library, null until the fragment's view has been created. */
	public final GoogleMap getMap()
	{
		return map;
	}
}
