/*
 * Lets page scripts in a web view call into Java. View and focus reports go to the bridge of the
 * WebViewInfo passed to attach, and ajax events go to the view-state tracker of the JalvibexCore
 * singleton.
 */
package com.jalvibex.library.view;

import android.annotation.SuppressLint;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.jalvibex.library.JalvibexCore;

/**
 * Gives tracked web views the script object "jalvibex", through which their pages report their
 * sensitive elements, input focus and ajax requests.
 */
public class WebViewTracker {

    static final String INTERFACE_NAME = "jalvibex";

    @SuppressLint("AddJavascriptInterface")
    public void attach(WebView webView, WebViewInfo info) {
        // A fresh interface per call keeps each web view's reports tied to its own info.
        webView.addJavascriptInterface(new ScriptInterface(info), INTERFACE_NAME);
    }

    public static class ScriptInterface {

        private final WebViewInfo info;

        ScriptInterface(WebViewInfo info) {
            this.info = info;
        }

        /**
         * Page scripts can reach only the methods that carry this annotation.
         */
        @JavascriptInterface
        public void onViewsUpdated(String data) {
            info.getBridge().onViewsUpdated(data);
        }

        @JavascriptInterface
        public void onFocusChanged(String data) {
            info.getBridge().onFocusChanged(data);
        }

        @JavascriptInterface
        public void onAjaxEvent(String data) {
            JalvibexCore.getInstance().getViewStateTracker().onAjaxEvent(data);
        }
    }
}
