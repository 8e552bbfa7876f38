/*
 * Builds the loading overlay shown before playback: an inflated layout with an optional logo
 * image, a text label and an animated flow line. Setup colors the line from the app theme and sets
 * the default text. It then lets a JSON player entry from ConfigStore choose image or text style,
 * the label text and its color, and finally starts the line animation. Layout keeps the line as
 * wide as its container, and detaching stops the animation.
 */
package cn.zentetra.vod.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zentetra.vod.R;

import com.bumptech.glide.Glide;

import org.json.JSONObject;

import app.config.ConfigStore;
import app.config.ThemeUtils;

public class VideoLoadingView extends FrameLayout {

    private ThemeFlowLineView mProgressIndicator;
    private TextView mLoadingText;

    private RelativeLayout mProgressContainer;
    private ImageView mLogoView;
    private static final String DEFAULT_LOADING_TEXT = "即将播放";

    public VideoLoadingView(Context context) {
        super(context);
        init();
    }

    public VideoLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Attaches the layout to this view; each lookup below may return null, and every later use
        // checks for that.
        LayoutInflater.from(getContext()).inflate(R.layout.view_video_loading, this, true);

        mProgressIndicator = findViewById(R.id.view_progress_indicator);
        mLoadingText = findViewById(R.id.tv_loading_text);

        mProgressContainer = findViewById(R.id.progress_container);
        mLogoView = findViewById(R.id.iv_logo);

        applyProgressTheme();

        if (mLoadingText != null) {
            mLoadingText.setText(DEFAULT_LOADING_TEXT);
        }

        // Runs after the default text is set so configured text overrides it; any failure leaves
        // the defaults in place.
        applyBootstrapPlayerConfig();
        startAnimation();
    }


    private void applyBootstrapPlayerConfig() {
        try {
            String raw = ConfigStore.getString("player");
            // A missing or blank entry keeps the default text and leaves the logo's visibility as
            // the layout set it.
            if (raw == null || raw.trim().isEmpty()) {
                return;
            }

            JSONObject data = new JSONObject(raw);
            // Any style other than "image", including a missing key, falls to text style, which
            // hides the logo.
            String loadingStyle = data.optString("loadingStyle", "text");

            if ("image".equals(loadingStyle)) {
                applyImageLoadingStyle(data);
            } else {
                applyTextLoadingStyle(data);
            }

        } catch (Exception ignored) {
        }
    }

    private void applyImageLoadingStyle(JSONObject data) {
        if (mLogoView != null) {
            mLogoView.setVisibility(VISIBLE);

            // Tries three keys in order and takes the first non-blank one, trimmed; if all are
            // blank the logo stays visible but no image is loaded.
            String imageUrl = firstNonEmpty(
                    data.optString("loadingImageUrl", ""),
                    data.optString("loadingLogoUrl", ""),
                    data.optString("loadingLogo", "")
            );

            if (!imageUrl.isEmpty()) {
                // Clears any previous drawable before Glide loads the new URL asynchronously into
                // the view.
                mLogoView.setImageDrawable(null);
                Glide.with(getContext())
                        .load(imageUrl)
                        .into(mLogoView);
            }
        }
        applyLoadingText(data);
    }

    private void applyLoadingText(JSONObject data) {
        if (mLoadingText == null) {
            return;
        }
        // The default text is the last fallback, so blank loadingText and loadingTitle still yield
        // the default.
        String text = firstNonEmpty(
                data.optString("loadingText", ""),
                data.optString("loadingTitle", ""),
                DEFAULT_LOADING_TEXT
        );

        mLoadingText.setVisibility(text.isEmpty() ? GONE : VISIBLE);

        if (!text.isEmpty()) {
            mLoadingText.setText(text);

            // The color is applied only when text is shown; a blank value keeps the current color.
            String textColor = data.optString("loadingTextColor", "");
            applyTextColor(textColor);
        }
    }

    private void applyProgressTheme() {
        if (mProgressIndicator != null) {
            mProgressIndicator.updateThemeColor(ThemeUtils.getThemeColor(getContext()));
        }
    }

    private void applyTextColor(String colorValue) {
        if (mLoadingText == null || colorValue == null || colorValue.trim().isEmpty()) {
            return;
        }

        try {
            // Color.parseColor throws on formats it does not accept; the exception is ignored and
            // the previous color stays.
            mLoadingText.setTextColor(Color.parseColor(colorValue.trim()));
        } catch (Exception ignored) {
        }
    }

    private void applyTextLoadingStyle(JSONObject data) {
        if (mLogoView != null) {
            mLogoView.setVisibility(GONE);
        }
        applyLoadingText(data);
    }

    /**
     * Returns the first value that is non-null and not blank, trimmed: ("", "  ", " Play ") gives
     * "Play"; with no match it returns an empty string.
     */
    private String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }

    private void startAnimation() {
        if (mProgressIndicator != null) {
            mProgressIndicator.startFlow();
        }
    }

    public void stopAnimation() {
        if (mProgressIndicator != null) {
            mProgressIndicator.stopFlow();
        }
    }

    public void restartAnimation() {
        stopAnimation();
        startAnimation();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Matches the indicator's width to the container's measured width; the cast requires the
        // indicator's parent to be a RelativeLayout.
        if (mProgressContainer != null && mProgressIndicator != null) {
            int containerWidth = mProgressContainer.getWidth();

            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) mProgressIndicator.getLayoutParams();

            // Resetting params only when the width differs avoids requesting another layout on
            // every pass.
            if (params.width != containerWidth) {
                params.width = containerWidth;
                mProgressIndicator.setLayoutParams(params);
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation();
    }

    public void setLoadingText(String text) {
        if (mLoadingText != null) {
            mLoadingText.setText(text);
            // Null or blank text hides the label rather than showing an empty one.
            mLoadingText.setVisibility(text != null && !text.trim().isEmpty() ? VISIBLE : GONE);
        }
    }
}
