/*
 * Shows the about screen. It inflates a layout and appends the installed package's version name to
 * whatever label text the version view already holds. It then renders an HTML string resource into
 * the main text view. Everything is read once, when the view is created.
 */
package com.veldavel.ozonerider;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class AboutUsFragment extends Fragment {
    TextView aboutText;

    public AboutUsFragment() {
        // Required empty public constructor
    }

    public static AboutUsFragment newInstance() {
        AboutUsFragment fragment = new AboutUsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root= inflater.inflate(R.layout.fragment_about_us, container, false);
        aboutText = (TextView)root.findViewById(R.id.textView);
        TextView version = (TextView)root.findViewById(R.id.versionName);
        try {
            // Looks up this app's own package. If the activity is gone or the lookup throws, the
            // catch appends a fixed literal to the label instead of the version name.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(),0);
            String versionName = pInfo.versionName;

            version.setText(version.getText().toString()+ versionName);
        } catch (Exception e) {
            version.setText(version.getText().toString()+"2131689521");
        }

        aboutText.setText(Html.fromHtml(getString(R.string.about_text)));

        return root;
    }
}
