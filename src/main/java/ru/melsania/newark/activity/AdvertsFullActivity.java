/*
 * Shows one advert, whose id comes from the intent extra "id". AdvertsManager fetches the advert's
 * details asynchronously. Its result reveals floating buttons for dialling the phone and opening
 * the photo gallery, and then the advert's web page is loaded in the WebView. Links stay in the
 * WebView, except "tel:" links, which open the dialer. Full-screen page content is handled by
 * swapping the activity layout for a container and restoring it on hide, back, completion or
 * error. The WebView's lifecycle follows the activity.
 */
package ru.melsania.newark.activity;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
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

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import ru.melsania.newark.CityMobApp;
import ru.melsania.newark.R;
import ru.melsania.newark.data.AdvertsClass;
import ru.melsania.newark.managers.AdvertsManager;

public class AdvertsFullActivity extends AppCompatActivity {

    private TextView tbTitle;
    private Toolbar toolbar;

    private LinearLayout mContentView;
    private View loadMoreView;

    /**
     * The menu holding both action buttons. It is made visible once at least one button is.
     */
    private FloatingActionsMenu fam;
    private FloatingActionButton fab_btn_photo;
    private FloatingActionButton fab_btn_call;

    /**
     * The advert id from the last intent, or 0 when the extra is missing. It is used both for the
     * details request and for the page URL.
     */
    private int selectedId;

    private View mCustomView;
    private View viewAdvertsFull;
    /**
     * Non-null only while full-screen content is shown, which is how onBackPressed tells the two
     * modes apart.
     */
    private FrameLayout mCustomViewContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private WebView webview;
    private MyWebChromeClient mWebChromeClient = null;
    private AdvertsManager advertsManager;
    /**
     * Set only by the details listener. Both button handlers read from it.
     */
    private AdvertsClass.AdvertsFull advertsFull;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adverts_full_activity);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_tb_back);
        tbTitle = (TextView) toolbar.findViewById(R.id.tv_title);
        tbTitle.setText(getString(R.string.fragment_title_adverts));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        fam = (FloatingActionsMenu) findViewById(R.id.fam);
        fab_btn_photo = (FloatingActionButton) findViewById(R.id.fab_btn_photo);
        // Opens the gallery with the advert's extra photo list passed as the "photoList" extra.
        fab_btn_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent()
                        .setClass(AdvertsFullActivity.this, PhotoGalleryActivity.class)
                        .putStringArrayListExtra("photoList", advertsFull.objects.getMorePhoto()));
            }
        });
        fab_btn_call = (FloatingActionButton) findViewById(R.id.fab_btn_call);
        fab_btn_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DIAL opens the dialer with the advert's number filled in; it does not
                // place the call.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + advertsFull.objects.phone)));
            }
        });

        advertsManager = new AdvertsManager();

        viewAdvertsFull = findViewById(R.id.adverts_full_layout);
        loadMoreView = findViewById(R.id.top_loadmore);
        webview = (WebView) findViewById(R.id.web_view);
        webview.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // A "tel:" link is handed to the dialer. All other URLs stay in this WebView.
                if (url.startsWith("tel:"))
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                else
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
        // Text zoom follows the system font scale, for example 100 × 1.5 gives 150, truncated to
        // an int.
        webViewSettings.setTextZoom((int)(webViewSettings.getTextZoom() * getResources().getConfiguration().fontScale));

        mWebChromeClient = new MyWebChromeClient();
        webview.setWebChromeClient(mWebChromeClient);
        // The first launch goes through the same path as a later intent, so an advert is requested
        // either way.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent getIntent) {
        // An intent with no extras at all closes the screen, because there is no advert to show.
        if (getIntent.getExtras() != null) {
            // A missing "id" key falls back to 0, which is still sent in the request and put in
            // the page URL.
            selectedId = getIntent.getExtras().containsKey("id") ? getIntent.getExtras().getInt("id") : 0;
            // The details arrive in onPostQuery later. The buttons and the page load are only set
            // up there.
            advertsManager.getAdvertsFull(selectedId, new AdvertsManager.GetAdvertsFullListener() {
                @Override
                public void onPreQuery() {
                }

                @Override
                public void onPostQuery(AdvertsClass.AdvertsFull result) {
                    advertsFull = result;

                    // When the result is null the buttons stay as they were, but the page below is
                    // still loaded.
                    if (advertsFull != null) {
                        // A null or empty phone leaves the call button as it was.
                        if (advertsFull.objects.phone != null && advertsFull.objects.phone.length() > 0)
                            fab_btn_call.setVisibility(View.VISIBLE);
                        if (advertsFull.objects.getMorePhoto() != null)
                            fab_btn_photo.setVisibility(View.VISIBLE);
                        // Example: a phone but no photo list shows the call button, and this check
                        // then shows the menu.
                        if (fab_btn_call.getVisibility() == View.VISIBLE || fab_btn_photo.getVisibility() == View.VISIBLE)
                            fam.setVisibility(View.VISIBLE);
                    }

                    // The page is loaded whatever the result. For id 42 the URL is the adverts
                    // api_url followed by "view/?ID=42".
                    webview.loadUrl(CityMobApp.getSrcConfig().adverts.api_url + "view/?ID=" + selectedId);
                }
            });
        } else
            finish();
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
        // Back first leaves full-screen mode and closes the screen only when no full-screen view
        // is shown.
        if (mCustomViewContainer != null)
            mWebChromeClient.onHideCustomView();
        else
            super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // WebView.onPause is called by reflection and any failure is ignored, so pausing the
            // activity cannot throw from here.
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
        // Cache and history are cleared before destroy, while the view is still usable.
        if (webview != null) {
            webview.clearCache(true);
            webview.clearHistory();
            webview.destroy();
        }
        super.onDestroy();
    }

    private class MyWebChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
    {
        FrameLayout.LayoutParams LayoutParameters = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback)
        {
            // A request while a view is already shown is refused by reporting it hidden right
            // away.
            if (mCustomView != null)
            {
                callback.onCustomViewHidden();
                return;
            }

            // Looks up the content view inside the saved activity layout, so it can be made
            // visible again on hide.
            mContentView = (LinearLayout) viewAdvertsFull.findViewById(R.id.news_full_layout);
            mCustomViewContainer = new FrameLayout(AdvertsFullActivity.this);
            mCustomViewContainer.setLayoutParams(LayoutParameters);
            mCustomViewContainer.setBackgroundColor(Color.TRANSPARENT);
            view.setLayoutParams(LayoutParameters);
            mCustomViewContainer.addView(view);
            mCustomView = view;
            mCustomViewCallback = callback;
            mCustomViewContainer.setVisibility(View.VISIBLE);
            // The full-screen container takes over the whole activity until onHideCustomView
            // restores the activity's layout.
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
                // The callback runs after the fields are cleared, so a show request made from
                // inside it finds full-screen mode off.
                mCustomViewCallback.onCustomViewHidden();
                mContentView.setVisibility(View.VISIBLE);
                setContentView(viewAdvertsFull);
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The loading indicator is hidden only at 100; it is never shown again here on later
            // loads.
            if (newProgress == 100)
                loadMoreView.setVisibility(View.GONE);
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Expects full-screen mode to be active because the container is used before
            // onHideCustomView clears it. The trailing setContentView restores the layout even if
            // onHideCustomView returned early.
            mp.stop();
            mCustomViewContainer.setVisibility(View.GONE);
            onHideCustomView();
            setContentView(viewAdvertsFull);
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra)
        {
            // Restores the activity layout without clearing the full-screen fields. Returning true
            // marks the error as handled.
            setContentView(viewAdvertsFull);
            return true;
        }
    }
}
