/*
 * Shows the advert submission form as a web page in a WebView, loaded from the configured adverts
 * API URL with "add/" appended. The toolbar arrow closes the screen. The inner WebChromeClient
 * handles full-screen content such as video by replacing the whole activity layout with a
 * container for the page's view, and puts the layout back when that view is hidden. Back press,
 * completion and error all lead back to the saved layout. The WebView is paused, resumed and
 * destroyed along with the activity.
 */
package ru.melsania.newark.activity;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.melsania.newark.CityMobApp;
import ru.melsania.newark.R;

public class AdvertsAddActivity extends AppCompatActivity {

    private TextView tbTitle;
    private Toolbar toolbar;

    private LinearLayout mContentView;
    /**
     * Loading indicator, hidden once the page reports full progress.
     */
    private View loadMoreView;

    private View mCustomView;
    /**
     * The activity's own layout, kept so it can be set again after full-screen mode replaces it.
     */
    private View viewAdvertsAdd;
    /**
     * Non-null only while a full-screen view is shown; onBackPressed uses this as its test.
     */
    private FrameLayout mCustomViewContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private WebView webview;
    /**
     * Kept in a field so onBackPressed can call onHideCustomView on the same client.
     */
    private MyWebChromeClient mWebChromeClient = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adverts_add_activity);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_tb_back);
        tbTitle = (TextView) toolbar.findViewById(R.id.tv_title);
        tbTitle.setText(getString(R.string.fragment_title_advertsAdd));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        viewAdvertsAdd = findViewById(R.id.adverts_add_layout);
        loadMoreView = findViewById(R.id.top_loadmore);
        webview = (WebView) findViewById(R.id.web_view);
        // Every link opens in this same WebView. Returning true stops the system from handing the
        // URL to another app.
        webview.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                view.loadUrl(url);
                return true;
            }
        });

        WebSettings webViewSettings = webview.getSettings();

        webViewSettings.setBuiltInZoomControls(false);
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setAllowFileAccess(true);
        webViewSettings.setDomStorageEnabled(true);
        webViewSettings.setUserAgentString(webViewSettings.getUserAgentString() + " CityMobApp-Android/1.0");
        // Scales the page text by the system font scale, for example 100 × 1.5 gives 150. The int
        // cast drops any fraction.
        webViewSettings.setTextZoom((int)(webViewSettings.getTextZoom() * getResources().getConfiguration().fontScale));

        mWebChromeClient = new MyWebChromeClient();
        webview.setWebChromeClient(mWebChromeClient);
        // Needs the application's config to be loaded and to have its adverts section set when
        // this screen opens.
        webview.loadUrl(CityMobApp.getSrcConfig().adverts.api_url + "add/");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home: {
                finish();
                retValue = true;
                break;
            }
            default: {
                retValue = super.onOptionsItemSelected(item);
                break;
            }
        }
        return retValue;
    }

    @Override
    public void onBackPressed() {
        // While full-screen content is shown, back leaves full screen instead of closing the
        // activity.
        if (mCustomViewContainer != null)
            mWebChromeClient.onHideCustomView();
        else
            super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Calls WebView.onPause by reflection. Any exception from the lookup or the call is
            // swallowed, so pausing never throws.
            Class.forName("android.webkit.WebView")
                    .getMethod("onPause", (Class[]) null)
                    .invoke(webview, (Object[]) null);
        } catch(Exception ignored) { }
    }

    @Override
    public void onResume() {
        super.onResume();
        webview.onResume();
    }

    @Override
    public void onDestroy() {
        if (webview != null) {
            // Clears the cache and history, then destroys the view, before the activity itself is
            // torn down.
            webview.clearCache(true);
            webview.clearHistory();
            webview.destroy();
        }
        super.onDestroy();
    }

    private class MyWebChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
    {
        /**
         * One match-parent params object, shared by the container and the page's view.
         */
        FrameLayout.LayoutParams LayoutParameters = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback)
        {
            // Only one full-screen view at a time: a second request is refused by reporting it
            // hidden at once.
            if (mCustomView != null)
            {
                callback.onCustomViewHidden();
                return;
            }

            mContentView = (LinearLayout) viewAdvertsAdd.findViewById(R.id.news_full_layout);
            mCustomViewContainer = new FrameLayout(AdvertsAddActivity.this);
            mCustomViewContainer.setLayoutParams(LayoutParameters);
            mCustomViewContainer.setBackgroundColor(Color.TRANSPARENT);
            view.setLayoutParams(LayoutParameters);
            mCustomViewContainer.addView(view);
            mCustomView = view;
            mCustomViewCallback = callback;
            mCustomViewContainer.setVisibility(View.VISIBLE);
            // The container replaces the whole activity layout. onHideCustomView puts that layout
            // back.
            setContentView(mCustomViewContainer);
        }

        @Override
        public void onHideCustomView() {
            if (mCustomView == null)
                return;
            else
            {
                mCustomView.setVisibility(View.GONE);
                mCustomViewContainer.removeView(mCustomView);
                mCustomView = null;
                mCustomViewContainer.setVisibility(View.GONE);
                mCustomViewContainer = null;
                // The page is told the view is hidden only after the fields are cleared, so a new
                // show request arriving from this callback is accepted.
                mCustomViewCallback.onCustomViewHidden();
                mContentView.setVisibility(View.VISIBLE);
                setContentView(viewAdvertsAdd);
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Hides the loading indicator only at exactly 100, so partial progress leaves it
            // showing.
            if (newProgress == 100)
                loadMoreView.setVisibility(View.GONE);
        }

        /**
         * Works on the container before onHideCustomView clears it, so it expects full-screen mode
         * to be active. The final setContentView restores the layout even when onHideCustomView
         * returns early because mCustomView is already null.
         */
        @Override
        public void onCompletion(MediaPlayer mp) {
            mp.stop();
            mCustomViewContainer.setVisibility(View.GONE);
            onHideCustomView();
            setContentView(viewAdvertsAdd);
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra)
        {
            // Restores the layout but leaves the full-screen fields as they are. Returning true
            // marks the error as handled.
            setContentView(viewAdvertsAdd);
            return true;
        }
    }
}
