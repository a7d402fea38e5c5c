/*
 * Static helpers that load images through Glide. The public overloads choose a `RequestManager`
 * from the view's context, a `Context`, an `Activity` or a `Fragment`, then pass it to one of
 * three private loaders: a URL with an optional listener, a `Uri`, or a URL with a placeholder.
 * `getBitmap` and `getCircleBitmap` deliver the decoded bitmap to an `OnResourceReadyListener`
 * instead of a view, and the circle variant first rounds it with `CircleTransformation`.
 */
package im.tower.plus.android.util.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.blankj.utilcode.util.ImageUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import im.tower.plus.android.TowerApplication;

public class ImageLoader {
    private static final String TAG = "ImageLoader";

    public static void load(String url, ImageView imageView) {
        // Overloads that take only a view return without loading anything when the view or its
        // context is null.
        if (imageView == null || imageView.getContext() == null) return;
        load(Glide.with(imageView.getContext()), url, imageView, null);
    }

    public static void loadAvatar(String url, ImageView imageView) {
        // Avatars use the same URL path as other images, with `placeholder_avatar` shown while
        // loading.
        load(url, imageView, im.tower.plus.android.R.drawable.placeholder_avatar);
    }

    public static void load(String url, ImageView imageView, int defaultResId) {
        if (imageView == null || imageView.getContext() == null) return;
        load(Glide.with(imageView.getContext()), url, imageView, defaultResId);
    }

    public static void load(Uri uri, ImageView imageView) {
        if (imageView == null || imageView.getContext() == null) return;
        load(Glide.with(imageView.getContext()), uri, imageView);
    }

    public static void load(Context context, String url, ImageView imageView) {
        // Unlike the view-only overloads, these do not null-check the view.
        load(Glide.with(context), url, imageView, null);
    }

    public static void load(Activity activity, String url, ImageView imageView) {
        load(Glide.with(activity), url, imageView, null);
    }

    public static void load(Fragment fragment, String url, ImageView imageView) {
        load(Glide.with(fragment), url, imageView, null);
    }

    public static void load(Fragment fragment, String url, ImageView imageView, RequestListener<String, GlideDrawable> requestListener) {
        load(Glide.with(fragment), url, imageView, requestListener);
    }

    private static void load(RequestManager manager, String url, ImageView imageView, RequestListener<String, GlideDrawable> requestListener) {
        // Glide tracks the request through the given manager, so a fragment or activity manager
        // ties the request to that component's lifecycle.
        manager.load(url)
                .listener(requestListener)
                .into(imageView);
    }

    private static void load(RequestManager manager, Uri uri, ImageView imageView) {
        manager.load(uri)
                .into(imageView);
    }

    private static void load(RequestManager manager, String url, ImageView imageView, int defaultResId) {
        // The resource id is displayed until the URL result arrives.
        manager.load(url)
                .placeholder(defaultResId)
                .into(imageView);
    }

    public static void getBitmap(Fragment fragment, String url, OnResourceReadyListener listener) {
        Glide.with(fragment)
                .load(url)
                .asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        // Only success is reported; `onLoadFailed` is not overridden, so a failed
                        // load never calls the listener.
                        listener.onResourceReady(resource);
                    }
                });
    }

    public static void getCircleBitmap(Fragment fragment, String url, OnResourceReadyListener listener) {
        Glide.with(fragment)
                .load(url)
                .asBitmap()
                .transform(new CircleTransformation(TowerApplication.getInstance()))
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        listener.onResourceReady(resource);
                    }
                });
    }

    public interface OnResourceReadyListener {
        void onResourceReady(Bitmap resource);
    }

    /**
     * The private constructor means only `ImageLoader` creates it. `transform` ignores the pool
     * and the requested size, and returns `ImageUtils.toRound` of the input.
     */
    public static class CircleTransformation extends BitmapTransformation {
        private CircleTransformation(Context context) {
            super(context);
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            return ImageUtils.toRound(toTransform);
        }

        @Override
        public String getId() {
            // Glide uses this fixed id to identify the transformation in cache keys, so every
            // instance counts as the same transformation.
            return "im.tower.plus.android.util.image.CircleTransformation";
        }
    }
}
