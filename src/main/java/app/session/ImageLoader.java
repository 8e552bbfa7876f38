package app.session;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;

import com.bumptech.glide.Glide;

/**
 * Loads a remote image into an ImageView with Glide, showing the placeholder while loading and
 * when the URL is empty or the load fails.
 */
public final class ImageLoader {

    private ImageLoader() {
    }

    public static void load(Context context, ImageView imageView, String url, @DrawableRes int placeholder) {
        if (imageView == null) return;
        if (context == null) context = imageView.getContext();
        // Glide refuses loads for a destroyed activity; there is nothing left to show then.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing() || activity.isDestroyed()) return;
        }
        if (url == null || url.trim().isEmpty()) {
            Glide.with(context).clear(imageView);
            imageView.setImageResource(placeholder);
            return;
        }
        Glide.with(context)
                .load(url.trim())
                .placeholder(placeholder)
                .error(placeholder)
                .into(imageView);
    }
}
