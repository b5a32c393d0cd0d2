/*
 * Shows a WebView loading the URL, the second ";"-separated field, of each department entry whose
 * title equals "Promo Code" ignoring case.
 */
package com.garvador.bestdeals;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.garvador.StringArrayUtils;

/**
 * The "Promo Code" page: the published document of that department entry in a WebView.
 */
public class PromoCodeFragment extends Fragment {

    public static PromoCodeFragment newInstance() {
        return new PromoCodeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        String[] titles = StringArrayUtils.extractTitles(BestDeals.departments, ";");
        for (int i = 0; i < titles.length; i++) {
            // The loop does not stop at a match, so every matching entry calls loadUrl again and
            // the last call is the one that stays. With no match, the view stays empty.
            if ("Promo Code".equalsIgnoreCase(titles[i])) webView.loadUrl(BestDeals.departments[i].split(";")[1]);
        }
        return webView;
    }
}
