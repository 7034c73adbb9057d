/*
 * Shows the guide page from the guide_url string resource in the web view that WebFragment builds,
 * and sets the action bar title to the guide.
 */
package com.mellator.safeture.ui.guide;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mellator.safeture.R;
import com.mellator.safeture.ui.home.WebFragment;

/**
 * The guide to the app, a web page.
 */
public class GuideFragment extends WebFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // webView exists only after the super call, so the page must load after it.
        webView.loadUrl(getString(R.string.guide_url));

        // Needs an AppCompatActivity host that has a support action bar. Otherwise the cast fails
        // or actionBar is null.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(R.string.guide);
        return rootView;
    }
}
