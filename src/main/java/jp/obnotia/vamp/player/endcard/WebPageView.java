/*
 * In-app browser panel: an ActionBarView on top over a JavaScript-enabled WebView that fills the
 * rest. The toolbar's menu is filled from UiStrings.MENU_ITEMS and its clicks go to the caller's
 * ActionListener. Each navigation clears the toolbar title, shows the URL as subtitle, then offers
 * the URL to UrlOpener.open; the page title replaces the empty title once received. After release,
 * reload and goBack do nothing, canGoBack returns false and getUrl returns an empty string.
 */
package jp.obnotia.vamp.player.endcard;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import jp.obnotia.vamp.player.cache.UiStrings;
import jp.obnotia.vamp.player.cache.UrlOpener;
import jp.obnotia.vamp.player.cache.ViewUtils;

public final class WebPageView
        extends LinearLayout
{

    private ActionBarView toolbar;

    private WebView webView;

    public WebPageView(final Context context, final ActionBarView.ActionListener actionListener)
    {
        super(context);

        setOrientation(LinearLayout.VERTICAL);

        // The empty listener makes the panel clickable, so taps on it are consumed here instead of
        // reaching views beneath it.
        setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
            }
        });

        this.toolbar = new ActionBarView(context);
        this.toolbar.setMenuItems(UiStrings.MENU_ITEMS);
        this.toolbar.setListener(actionListener);
        addView(this.toolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        this.webView = new WebView(context);
        WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.setFocusable(true);
        // Focus lets the loaded page receive key input.
        this.webView.requestFocus();

        final WebView webView = this.webView;
        final WebPageView page = this;

        webView.setWebViewClient(new WebViewClient()
        {
            // On API 24 and later WebView calls this request-based overload, and the String
            // overload below on older versions; both do the same work.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                page.toolbar.setTitle("");
                page.toolbar.setSubtitle(request.getUrl().toString());
                // A true result means the URL was handed off, and returning true keeps the WebView
                // from loading it; otherwise the default handling lets the WebView load it.
                if (UrlOpener.open(context, request.getUrl().toString(), true)) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url)
            {
                page.toolbar.setTitle("");
                page.toolbar.setSubtitle(url);
                if (UrlOpener.open(context, url, true)) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        this.webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onReceivedTitle(final WebView view, final String title)
            {
                super.onReceivedTitle(view, title);
                // Fills in the title that was cleared when navigation began.
                page.toolbar.setTitle(title);
            }
        });

        addView(this.webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        setBackgroundColor(Color.WHITE);
    }

    /**
     * Returns an empty string once release has cleared the WebView.
     */
    public final String getUrl()
    {
        if (this.webView != null) {
            return this.webView.getUrl();
        }
        return "";
    }

    /**
     * Shows the URL as subtitle right away; the real page title arrives later through
     * onReceivedTitle.
     */
    public final void loadUrl(final String url)
    {
        this.toolbar.setTitle("");
        this.toolbar.setSubtitle(url);
        if (this.webView != null)
            this.webView.loadUrl(url);
    }

    public final void reload()
    {
        if (this.webView != null)
            this.webView.reload();
    }

    public final boolean canGoBack()
    {
        if (this.webView != null) {
            return this.webView.canGoBack();
        }
        else {
            return false;
        }
    }

    public final void goBack()
    {
        if (this.webView != null) {
            this.webView.goBack();
        }
    }

    /**
     * Stops loading and destroys the WebView before dropping the reference, then releases the
     * toolbar and detaches this panel from its parent through ViewUtils.
     */
    public final void release()
    {
        if (this.webView != null) {
            this.webView.stopLoading();
            this.webView.destroy();
            this.webView = null;
        }
        if (this.toolbar != null) {
            this.toolbar.release();
            this.toolbar = null;
        }
        ViewUtils.removeFromParent(this);
    }

}
