package com.mellator.safeture.ui.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mellator.safeture.R;

/**
 * A screen that shows a web page; links open in the same view.
 */
public class WebFragment extends Fragment {

    /**
     * Implemented by the activity that opens a page in a web screen of its own.
     */
    public static interface OnOpenWebListener {
        void onOpenWebFragment(String url);
    }

    protected WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_web, container, false);
        webView = (WebView) rootView.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        return rootView;
    }
}
