/*
 * Gives the web page loaded by the base class a JavaScript bridge named "androidJsInterface",
 * which it uses to report votes back to the app. Both bridge entry points mark the poll named in
 * the payload as submitted in the local "votingpolls" table. The already-voted path also shows a
 * localized alert.
 */
package com.melvovio.app.modules.webmodules;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.aventri.solarmediaevents8210.R;
import com.melvovio.app.utils.DatabaseHelper;
import com.melvovio.app.utils.Localization;
import com.melvovio.app.views.AlertDialogs;

import org.json.JSONObject;

public class VotingWebModuleFragment extends WebModuleFragment {

    private class VotingJsInterface {
        /**
         * Parses data as JSON and sets isvotesubmitted to "1" on the row whose id is obj.id; for
         * example, {"obj":{"id":"7"}} updates row 7. Bad JSON, a missing "obj" or "id", or a
         * failing update is caught and only printed.
         */
        private void saveVote(String data) {
            JSONObject result;
            try {
                result = new JSONObject(data);
                JSONObject obj = result.getJSONObject("obj");
                ContentValues cv = new ContentValues();
                cv.put("isvotesubmitted", "1");
                DatabaseHelper.Instance.update("votingpolls", cv, "id = ?", new String[]{obj.getString("id")});

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void alreadyVoted(String data) {
            saveVote(data);
            // Bridge methods run on a WebView background thread, so the dialog is posted to the
            // root view to run on the UI thread.
            rootView.post(() -> AlertDialogs.show(getActivity(), false,"",
                    Localization.Strings.get("voting_label_poll_open_already_voted")));
        }

        @JavascriptInterface
        public void voteSubmitted(String data) {
            saveVote(data);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        WebView webView = (WebView) rootView.findViewById(R.id.webview);
        if (null == webView)
            return rootView;

        // The bridge is added after super has already started loading the url.
        webView.addJavascriptInterface(new VotingJsInterface(), "androidJsInterface");
        // the page that the base already loads sees the interface only once loaded again
        webView.reload();
        return rootView;
    }
}
