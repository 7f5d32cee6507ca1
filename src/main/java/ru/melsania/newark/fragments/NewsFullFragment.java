/*
 * Shows one stored news item as a locally built HTML page in a WebView. The item id travels from
 * newInstance through the fragment arguments to onCreate, which looks the item up.
 * onActivityCreated then renders the item once the view exists. Links clicked in the page open
 * outside the app. A nested WebChromeClient swaps the activity's content for a full-screen video
 * container and back, and hides the loading view when the page finishes.
 */
package ru.melsania.newark.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.Locale;

import ru.melsania.newark.R;
import ru.melsania.newark.data.NewsClass;
import ru.melsania.newark.managers.NewsManager;

public class NewsFullFragment extends Fragment {

    private NewsManager newsManager;
    private NewsClass selectedNews;
    private WebView webview;
    private View viewNewsFull, loadMoreView;

    private View mCustomView;
    private FrameLayout mCustomViewContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private MyWebChromeClient mWebChromeClient = null;
    private LinearLayout mContentView;

    /**
     * Keeps the id in the arguments bundle rather than a field, so a fragment the system
     * re-creates can still read it in onCreate.
     */
    public static NewsFullFragment newInstance(int id) {
        NewsFullFragment f = new NewsFullFragment();

        Bundle args = new Bundle();
        args.putInt("id", id);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        newsManager = new NewsManager(getActivity());
        // The result may be null; onActivityCreated then renders nothing.
        selectedNews = newsManager.getNewsById(getArguments().getInt("id"));
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The instance is kept across configuration changes, so onCreate and its lookup do not run
        // again, while onCreateView inflates a fresh WebView each time.
        setRetainInstance(true);

        viewNewsFull = inflater.inflate(R.layout.news_full_fragment, container, false);

        loadMoreView = viewNewsFull.findViewById(R.id.top_loadmore);

        webview = (WebView) viewNewsFull.findViewById(R.id.web_view);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each navigation out of the page is handed to whatever app handles ACTION_VIEW
                // for that URL; returning true stops the WebView from loading it itself.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
                return true;
            }
        });

        webview.getSettings().setBuiltInZoomControls(false);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setAllowFileAccess(true);
        webview.getSettings().setDomStorageEnabled(true);
        // Appends an app-specific suffix to the default user agent.
        webview.getSettings().setUserAgentString(webview.getSettings().getUserAgentString() + " CityMobApp-Android/1.0");

        // Scales the page text by the system font scale, truncated to int: a zoom of 100 with
        // fontScale 1.3 gives 130.
        webview.getSettings().setTextZoom((int) (webview.getSettings().getTextZoom() * getResources().getConfiguration().fontScale));

        mWebChromeClient = new MyWebChromeClient();
        webview.setWebChromeClient(mWebChromeClient);

        return viewNewsFull;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (selectedNews != null) {
            // Outer div spans the width and inner div centres the article at up to 800px.
            String html = "<div style='width:100%;'><div style='max-width: 800px; margin:0 auto;'>";

            // Title, description, content and link are concatenated into the markup exactly as
            // stored.
            html += "<div><h1>" + selectedNews.title + "</h1>" +
                    "<span>" + getString(R.string.news_pubDate) + ": " + new SimpleDateFormat("d MMMM yyyy HH:mm", Locale.getDefault()).format(selectedNews.date) + "</span></div>";

            String enclosure = "";
            // The image block is added only for a non-empty enclosure, and the content block below
            // only for non-empty content.
            if (selectedNews.enclosure.length() > 0) {
                enclosure = "<img style='display: block; margin: 10px auto; max-width: 350; width:100%;' src='" + selectedNews.enclosure + "'/>";
            }
            html += "<div>" + enclosure + "<p>" + selectedNews.description + "</p></div>";
            html += (selectedNews.content.length() > 0) ? "<div><p>" + selectedNews.content + "</p></div>" : "";
            // Masking with 0xFFFFFF drops the alpha byte so the colour fits CSS hex: 0xFF3F51B5
            // becomes "#3F51B5".
            html += "<a href=\"" + selectedNews.link + "\"><div style=\"width:100%; height:50px; background: " + String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.ab_background))) + "; display: table; text-align:center; vertical-align: middle;\"><span style=\"color:#ffffff; display: table-cell; vertical-align: inherit;\">" + getString(R.string.news_continue_reading).toUpperCase() + "</span></div></a>";
            html += "</div></div>";

            // Using the item link as base URL makes relative image and link paths resolve against
            // the article's own site.
            webview.loadDataWithBaseURL(selectedNews.link, html, "text/html", "UTF-8", null);

        }

    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Calls WebView.onPause by reflection; any exception, including a null webview, is
            // swallowed.
            Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webview, (Object[]) null);
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        webview.onResume();
    }

    @Override
    public void onDestroy() {
        // Cache and history are cleared before destroy, since the WebView cannot be used after
        // destroy.
        if (webview != null) {
            webview.clearCache(true);
            webview.clearHistory();
            webview.destroy();
        }
        super.onDestroy();
    }

    private class MyWebChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

        /**
         * Match-parent size, shared by the container and the video view.
         */
        FrameLayout.LayoutParams LayoutParameters = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {

            // Only one custom view is shown at a time; a second request is declined at once
            // through its own callback.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            // The activity's own layout, which the full-screen container replaces until it hides.
            mContentView = (LinearLayout) ((ViewGroup) getActivity().findViewById(android.R.id.content)).getChildAt(0);
            mContentView.setVisibility(View.GONE);
            mCustomViewContainer = new FrameLayout(getActivity());
            mCustomViewContainer.setLayoutParams(LayoutParameters);
            mCustomViewContainer.setBackgroundColor(Color.TRANSPARENT);
            view.setLayoutParams(LayoutParameters);
            mCustomViewContainer.addView(view);
            mCustomView = view;
            mCustomViewCallback = callback;
            mCustomViewContainer.setVisibility(View.VISIBLE);
            getActivity().setContentView(mCustomViewContainer);

        }

        @Override
        public void onHideCustomView() {
            // Steps run in order: drop the video view, clear the fields, notify the WebView
            // through its callback, then restore the saved layout.
            if (mCustomView == null) {
                return;
            } else {
                mCustomView.setVisibility(View.GONE);
                mCustomViewContainer.removeView(mCustomView);
                mCustomView = null;
                mCustomViewContainer.setVisibility(View.GONE);
                mCustomViewContainer = null;
                mCustomViewCallback.onCustomViewHidden();
                mContentView.setVisibility(View.VISIBLE);
                getActivity().setContentView(mContentView);
            }
        }

        public void onProgressChanged(WebView view, int newProgress) {
            // The loading view is hidden only when progress reaches exactly 100.
            if (newProgress == 100) {
                loadMoreView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // After playback ends the player is stopped and the normal layout is restored through
            // onHideCustomView.
            mp.stop();
            mCustomViewContainer.setVisibility(View.GONE);
            onHideCustomView();
            getActivity().setContentView(mContentView);
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            getActivity().setContentView(mContentView);
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion.
            return true;
        }
    }
}
