/*
 * Builds and drives the end-card overlay that sits over a video: a vertical stack of a top bar
 * (close button, sound icons, countdown), a weighted clickable middle area and a bottom bar (info
 * tip, plus either clickable text or an install button). setupEndCard parses a response into
 * parameters. It may add a hidden full-size web page, and it builds the install button from the
 * wait and auto labels. showEndCard and hideEndCard then switch which controls are visible between
 * the end-card and playback states. The toggled flag is shared by setupEndCard, setToggled,
 * toggleInstallButton and showEndCard. It picks the button label and look, and decides whether an
 * install event is posted when the card shows.
 */
package jp.obnotia.vamp.player.endcard;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import jp.obnotia.vamp.VampLog;
import jp.obnotia.vamp.core.util.CommonUtils;
import jp.obnotia.vamp.log.AppLogger;
import jp.obnotia.vamp.player.cache.UrlOpener;
import jp.obnotia.vamp.player.cache.ViewUtils;

public final class EndCardView extends GaugeCanvas {
    private CloseButton closeButton;
    private FrameLayout soundContainer;
    private FrameLayout contentTop;
    private FrameLayout clickableArea;
    private FrameLayout contentBottom;
    private TextView installButton;
    private TextView clickableText;
    private WebPageView webView;
    /**
     * Created with no looper argument, so posted runnables run on the looper of the thread that
     * built this view; showEndCard uses it to defer the install report.
     */
    private Handler handler = new Handler();

    /**
     * True selects the auto label and the white filled button; false selects the wait label and
     * the translucent one.
     */
    private boolean toggled;
    /**
     * After setupEndCard both labels are non-null, empty when absent from the response; an empty
     * label means no install button is built.
     */
    private String buttonWaitText;
    private String buttonAutoText;

    public EndCardView(Context context, boolean isPortrait) {
        super(context, isPortrait);
    }

    /**
     * The web page is released and dropped so that later calls to showEndCard, canGoBack or goBack
     * no longer reach it; the superclass then finishes cleanup.
     */
    @Override
    public final void release() {
        if (closeButton != null) {
            closeButton = null;
        }
        if (webView != null) {
            webView.release();
            webView = null;
        }
        super.release();
    }

    @Override
    protected final void init(final Context context, boolean isPortrait) {
        // Keeps a multi-touch gesture from being split across several children.
        this.setMotionEventSplittingEnabled(false);
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Children cannot take focus, so key focus stays on this view.
        this.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

        // Density converts dp sizes to pixels; at density 2.0 the 30dp sound icons become 60px.
        float scale = getResources().getDisplayMetrics().density;

        final LinearLayout mainContainer = new LinearLayout(context);
        mainContainer.setOrientation(LinearLayout.VERTICAL);

        FrameLayout.LayoutParams params = null;
        // mainContainer
        params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        this.addView(mainContainer, params);

        // contentTop
        contentTop = new FrameLayout(context);
        contentTop.setBackgroundColor(Color.TRANSPARENT);
        // The top and bottom bars wrap their content, while the middle area gets zero height with
        // weight 1, so it takes all the vertical space left between them.
        LinearLayout.LayoutParams cto = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        mainContainer.addView(contentTop, cto);

        clickableArea = new FrameLayout(context);
        bindView(clickableArea, "clickable_area", true);
        clickableArea.setBackgroundColor(Color.TRANSPARENT);
        clickableArea.setVisibility(VISIBLE);
        LinearLayout.LayoutParams ca = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                0);
        ca.weight = 1;
        mainContainer.addView(clickableArea, ca);

        contentBottom = new FrameLayout(context);
        contentBottom.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout.LayoutParams cbo = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        mainContainer.addView(contentBottom, cbo);

        // closeButton
        closeButton = new CloseButton(context, scale);
        bindView(closeButton, "close_button", false);
        closeButton.setVisibility(INVISIBLE);
        // The cast relies on CloseButton already carrying FrameLayout.LayoutParams; the gravity
        // set here pins it to the top end of contentTop.
        FrameLayout.LayoutParams btnCloseParams = (FrameLayout.LayoutParams) closeButton.getLayoutParams();
        btnCloseParams.gravity = Gravity.TOP | Gravity.END;
        contentTop.addView(closeButton);

        // soundContainer
        soundContainer = new FrameLayout(context);
        soundContainer.setBackgroundColor(Color.TRANSPARENT);
        soundContainer.setVisibility(INVISIBLE);
        FrameLayout.LayoutParams sco = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        sco.gravity = Gravity.LEFT | Gravity.START | Gravity.TOP;
        contentTop.addView(soundContainer, sco);

        // soundOffIcon
        soundOffIcon = new ImageView(context);
        soundOffIcon.setVisibility(INVISIBLE);
        soundOffIcon.setBackgroundColor(Color.TRANSPARENT);
        FrameLayout.LayoutParams offParams = new FrameLayout.LayoutParams((int) (30 * scale), (int) (30 * scale));
        offParams.gravity = Gravity.CENTER;
        soundOffIcon.setLayoutParams(offParams);
        soundContainer.addView(soundOffIcon);
        loadImage(soundOffIcon, "adgp_vamp_soundoff.png");

        // soundOnIcon
        soundOnIcon = new ImageView(context);
        soundOnIcon.setVisibility(INVISIBLE);
        soundOnIcon.setBackgroundColor(Color.TRANSPARENT);
        FrameLayout.LayoutParams onParams = new FrameLayout.LayoutParams((int) (30 * scale), (int) (30 * scale));
        onParams.gravity = Gravity.CENTER;
        soundOnIcon.setLayoutParams(onParams);
        soundContainer.addView(soundOnIcon);
        loadImage(soundOnIcon, "adgp_vamp_soundon.png");

        // Added after the close button with the same top-end gravity, so it draws over it during
        // playback; showEndCard hides it when the close button appears.
        countDownView = new CountDownView(context, scale, isPortrait);
        FrameLayout.LayoutParams podParams = (FrameLayout.LayoutParams) countDownView.getLayoutParams();
        podParams.gravity = Gravity.TOP | Gravity.END;
        contentTop.addView(countDownView);

        // infoTipView
        infoTipView = new InfoTipView(context, "Privacy Policy", scale);
        FrameLayout.LayoutParams infoParams = (FrameLayout.LayoutParams) infoTipView.getLayoutParams();
        infoParams.gravity = Gravity.BOTTOM;
        contentBottom.addView(infoTipView);
    }

    /**
     * Creates the bottom-right text view on the first non-empty text and afterwards only updates
     * its text; null or empty text detaches and forgets it, so the next non-empty text creates it
     * again.
     */
    private void setupClickableText(String text) {
        if (text != null && text.length() > 0) {
            if (clickableText == null) {
                clickableText = createTextView(Gravity.BOTTOM | Gravity.RIGHT,
                        text, contentBottom,
                        5,
                        5,
                        100);
                bindView(clickableText, "clickable_text", true);
            }
            clickableText.setText(text);
        } else {
            if (clickableText != null) {
                ViewUtils.removeFromParent(clickableText);
                clickableText = null;
            }
        }
    }

    /**
     * Pads both bars by 15dp at the sides. With ROTATION_90 the outer top and bottom edges also
     * get 15dp, and any other rotation gets 18dp there; at density 2.0 that is 30px sides and 30px
     * or 36px outer edges. The inner edges facing the clickable area stay unpadded.
     */
    public final void applyPadding(int mode) {
        float scale = getResources().getDisplayMetrics().density;
        int x = 15;
        if (mode == Surface.ROTATION_90) {
            contentTop.setPadding((int) (x * scale), (int) (x * scale), (int) (x * scale), 0);
            contentBottom.setPadding((int) (x * scale), 0, (int) (x * scale), (int) (x * scale));
        } else {
            contentTop.setPadding((int) (x * scale), (int) (18 * scale), (int) (x * scale), 0);
            contentBottom.setPadding((int) (x * scale), 0, (int) (x * scale), (int) (18 * scale));
        }
    }

    /**
     * Stores toggled first so the install button built below uses the new value for both its label
     * and its look.
     */
    public final void setupEndCard(String response, boolean toggled) {
        this.toggled = toggled;

        Context context = getContext();
        HashMap<String, String> parsed = UrlOpener.parseParams(context, response);
        UrlOpener.Kind kind = UrlOpener.getKind(parsed);
        AppLogger.debug(parsed.toString());
        // Only the WEBVIEW kind adds a page; an existing page is detached and released first, so
        // repeated calls never stack pages.
        if (kind == UrlOpener.Kind.WEBVIEW) {
            if (webView != null) {
                ViewUtils.removeFromParent(webView);
                webView.release();
                webView = null;
            }
            webView = new WebPageView(context, new ActionBarView.ActionListener() {
                @Override
                public void onBackClick() {
                    reportEvent("close_button");
                }

                // Item 0 reloads the page, item 1 copies the current URL and shows a toast, and
                // item 2 opens the URL outside this view, logging only if that fails; other ids do
                // nothing.
                @Override
                public void onMenuItemSelected(int itemId) {
                    switch (itemId) {
                        case 0:
                            webView.reload();
                            break;
                        case 1:
                            CommonUtils.copyToClipboard(context, webView.getUrl());
                            Toast.makeText(context, "リンクをコピーしました。", Toast.LENGTH_SHORT).show();
                            break;
                        case 2:
                            if (!UrlOpener.openUrl(context, webView.getUrl(), false)) {
                                VampLog.debug("launch failed.");
                            }
                            break;
                    }
                }
            });
            // Added last and filling the whole view, so it draws above all other children; it
            // stays hidden until showEndCard.
            webView.setVisibility(INVISIBLE);

            FrameLayout.LayoutParams wvParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            wvParams.gravity = Gravity.CENTER;

            this.addView(webView, wvParams);

            // A missing url loads an empty string rather than passing null.
            String url = parsed.get("url");
            if (url == null) {
                url = "";
            }
            webView.loadUrl(url);
        }

        this.buttonWaitText = parsed.get("button_wait");
        if (buttonWaitText == null) {
            buttonWaitText = "";
        }
        this.buttonAutoText = parsed.get("button_auto");
        if (buttonAutoText == null) {
            buttonAutoText = "";
        }

        // Any earlier install button is removed before deciding whether to build a new one, so a
        // response without labels leaves no button.
        if (installButton != null) {
            ViewUtils.removeFromParent(installButton);
            installButton = null;
        }

        // A button is built only when both labels are non-empty. For example, button_wait set but
        // button_auto missing returns early and leaves clickableText untouched, and an empty
        // button_wait skips the button as well.
        if (this.buttonWaitText != null && buttonWaitText.length() > 0) {
            if (this.buttonAutoText == null || buttonAutoText.length() <= 0) {
                return;
            }
            // The label follows toggled; clickableText is hidden because it shares the
            // bottom-right spot in contentBottom.
            installButton = createTextView(Gravity.BOTTOM | Gravity.RIGHT,
                    this.toggled ? this.buttonAutoText : this.buttonWaitText, contentBottom,
                    5,
                    5,
                    100);
            bindView(installButton, "install_button", true);
            setInstallButtonAppearance(installButton, this.toggled);
            if (clickableText != null) {
                clickableText.setVisibility(INVISIBLE);
            }
        }
    }

    @Override
    public final void updateClickableText(String text) {
        setupClickableText(text);
    }


    /**
     * Only records the flag; the label and look change at the next setupEndCard, unlike
     * toggleInstallButton.
     */
    public final void setToggled(boolean toggled) {
        this.toggled = toggled;
    }

    /**
     * Switches to the end-card state: the countdown and sound icons are hidden, and the info tip
     * and close button are shown.
     */
    @Override
    public final void showEndCard() {
        countDownView.setVisibility(INVISIBLE);
        soundContainer.setVisibility(INVISIBLE);
        infoTipView.setVisibility(VISIBLE);
        closeButton.setVisibility(VISIBLE);

        // With an install button, the middle area is retagged install_button, the name the button
        // itself was bound with; otherwise the clickable text becomes visible.
        if (installButton != null) {
            clickableArea.setTag("install_button");
        } else {
            if (clickableText != null) {
                clickableText.setVisibility(VISIBLE);
            }
        }

        if (webView != null) {
            webView.setVisibility(VISIBLE);
            reportEvent("show_endcard");
        }

        // When already toggled, the install event is posted instead of reported inline, so it runs
        // after this method and the visibility changes above have finished.
        if (installButton != null && toggled) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    reportEvent("install_button");
                }
            });
        }

    }

    /**
     * Restores the playback state. The middle area gets back the clickable_area tag it was bound
     * with in init, and clickable text and web page are hidden; the info tip stays visible in both
     * states.
     */
    @Override
    public final void hideEndCard() {
        countDownView.setVisibility(VISIBLE);
        soundContainer.setVisibility(VISIBLE);
        infoTipView.setVisibility(VISIBLE);
        closeButton.setVisibility(INVISIBLE);
        if (installButton != null) {
            clickableArea.setTag("clickable_area");
        }
        if (clickableText != null) {
            clickableText.setVisibility(INVISIBLE);
        }
        if (webView != null) {
            webView.setVisibility(INVISIBLE);
        }
    }

    public final boolean isToggled() {
        return toggled;
    }

    private void setInstallButtonAppearance(TextView button, boolean toggled) {
        ViewUtils.setBackground(button, null);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        float corner = Math.min(dm.widthPixels, dm.heightPixels);
        // Scales the corner radius by the shorter screen side divided by 480 px; a shorter side of
        // 200 px or less uses a factor of 1. For example, 1080x1920 gives 2.25 and a radius of
        // 16.875 px.
        if (corner > 200) {
            corner = corner / 480;
        } else {
            corner = 1;
        }

        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        // Toggled gives a white fill with black text; otherwise the fill is half-transparent black
        // (alpha 128) with white text. Both use a 3 px white stroke.
        if (toggled) {
            gd.setColor(Color.WHITE);
            gd.setStroke(3, Color.WHITE);
            gd.setCornerRadius(7.5f * corner);
            button.setTextColor(Color.BLACK);
        } else {
            gd.setColor(Color.argb(128, 0, 0, 0));
            gd.setStroke(3, Color.WHITE);
            gd.setCornerRadius(7.5f * corner);
            button.setTextColor(Color.WHITE);
        }
        ViewUtils.setBackground(button, gd);
    }

    /**
     * Flips the flag and resets label and background; installButton is used without a null check,
     * so it needs a button built by setupEndCard.
     */
    public final void toggleInstallButton() {
        this.toggled = !this.toggled;
        this.installButton.setText(this.toggled ? this.buttonAutoText : this.buttonWaitText);
        setInstallButtonAppearance(this.installButton, this.toggled);
    }

    /**
     * Back navigation is offered only while a web page exists.
     */
    public final boolean canGoBack() {
        if (webView != null) {
            return webView.canGoBack();
        } else {
            return false;
        }
    }

    public final void goBack() {
        if (webView != null) {
            webView.goBack();
        }
    }
}
