/*
 * Inflates the About layout, fills the version line with the app name and the package's version
 * name, and wires the two link views to TermsAndPolicyActivity in the matching launch mode.
 */
package com.dorbetor.megafleet.fragments;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorbetor.megafleet.R;
import com.dorbetor.megafleet.activities.TermsAndPolicyActivity;

/**
 * The About settings screen: the app's name and version, with links to the terms of use and the
 * privacy policy.
 */
public class AboutFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_about, container, false);

		// The empty default keeps the version line formatted even if the lookup fails.
		String versionName = "";
		try {
			// Flags 0 ask for no extra package details; only versionName is read.
			versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package is always found.
		}
		((TextView) view.findViewById(R.id.about_version)).setText(getString(R.string.about_version, getString(R.string.app_name), versionName));

		view.findViewById(R.id.about_terms_of_use).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both links open the same activity and differ only in the launch mode they pass.
				startActivity(TermsAndPolicyActivity.createIntent(getActivity(), TermsAndPolicyActivity.TermsAndPolicyLaunchMode.TermsOfUse));
			}
		});
		view.findViewById(R.id.about_privacy_policy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(TermsAndPolicyActivity.createIntent(getActivity(), TermsAndPolicyActivity.TermsAndPolicyLaunchMode.PrivacyPolicy));
			}
		});
		return view;
	}
}
