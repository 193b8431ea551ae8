/*
 * Builds the Menu tab by inflating frag_menu and wiring its two buttons: Help starts HelpActivity
 * and Rate shows a new RateDialog on the host activity.
 */
package dwnld.vid.apps.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dwnld.vid.apps.HelpActivity;
import dwnld.vid.apps.R;
import dwnld.vid.apps.common.Common;
import dwnld.vid.apps.common.RateDialog;

/**
 * Offers the help screen and the rate dialog again.
 */
public class MenuFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.frag_menu, container, false);

		// Clears Common's shared static loading flag whenever this tab is built, as VideoFragment
		// does too.
		Common.NOW_LOADING = false;

		view.findViewById(R.id.btn_help).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), HelpActivity.class));
			}
		});
		view.findViewById(R.id.btn_rate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fresh dialog on every tap, built on the activity because a dialog needs an
				// activity context to get a window.
				new RateDialog(getActivity()).show();
			}
		});

		return view;
	}
}
