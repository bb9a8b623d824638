// Stand-in for Google Maps Android API v2 (SupportMapFragment): a support Fragment with an empty
// view whose getMap() gives a GoogleMap stand-in that draws nothing.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private GoogleMap mapa;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new View(inflater.getContext());
	}

	public final GoogleMap getMap() {
		if (mapa == null)
			mapa = new GoogleMap();
		return mapa;
	}
}
