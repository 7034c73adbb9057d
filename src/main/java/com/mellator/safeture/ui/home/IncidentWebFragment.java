/*
 * Loads whatever URL was given through setUrl into the inherited web view when the view is
 * created.
 */
package com.mellator.safeture.ui.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The web page of one incident or news item.
 */
public class IncidentWebFragment extends WebFragment {

    private String url;

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // setUrl must be called before the view is created. A later call does not change the page
        // already loading.
        webView.loadUrl(url);
        return rootView;
    }
}
