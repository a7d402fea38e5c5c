/*
 * Switches a screen between its loading, content and error views. showLoading changes visibility
 * at once, while showErrorView and showContent cross-fade over durations read from integer
 * resources. Each animated path hides the loading view when the fade ends and restores its alpha
 * to 1, so a later showLoading shows it fully opaque.
 */
package im.tower.plus.android.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.view.View;

import im.tower.plus.android.R;

public class TowerLceAnimator {

    private TowerLceAnimator() {

    }

    public static void showLoading(@NonNull View loadingView, @NonNull View contentView, @NonNull View errorView) {
        contentView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the content at once, then fades the error view to full alpha from whatever alpha it
     * has while the loading view fades out; the error view becomes visible only when the animation
     * starts.
     */
    public static void showErrorView(@NonNull View loadingView, @NonNull View contentView, View errorView) {
        contentView.setVisibility(View.GONE);
        Resources res = loadingView.getResources();
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator boxShowAnim = ObjectAnimator.ofFloat(errorView, View.ALPHA, 1f);
        ObjectAnimator boxHideAnim = ObjectAnimator.ofFloat(loadingView, View.ALPHA, 0f);

        animatorSet.playTogether(boxShowAnim, boxHideAnim);
        animatorSet.setDuration(res.getInteger(R.integer.lce_error_view_show_animation_time));

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);

                errorView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                loadingView.setVisibility(View.GONE);

                //Reset animation
                loadingView.setAlpha(1f);
            }
        });

        animatorSet.start();
    }

    public static void showContent(@NonNull final View loadingView, @NonNull final View contentView, @NonNull View errorView) {
        // Already showing content: the other two views are hidden without animation, so repeated
        // calls do not replay the fade.
        if (contentView.getVisibility() == View.VISIBLE) {
            //ignore
            errorView.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            return;
        }
        errorView.setVisibility(View.GONE);

        final Resources res = loadingView.getResources();
        int translationY = res.getDimensionPixelSize(R.dimen.lce_content_view_animation_translate_y);

        AnimatorSet animSet = new AnimatorSet();

        ObjectAnimator contentShowAnim = ObjectAnimator.ofFloat(contentView, View.ALPHA, 0f, 1f);
        ObjectAnimator contentSlideAnim = ObjectAnimator.ofFloat(contentView, View.TRANSLATION_Y, translationY, 0);
        ObjectAnimator loadingViewHideAnim = ObjectAnimator.ofFloat(loadingView, View.ALPHA, 1f, 0f);
        ObjectAnimator loadingViewSlideAnim = ObjectAnimator.ofFloat(loadingView, View.TRANSLATION_Y, 0f, -translationY);

        // The content fades in from 0 while the loading view fades out from 1, both over the same
        // duration.
        animSet.playTogether(contentShowAnim, loadingViewHideAnim);

        animSet.setDuration(res.getInteger(R.integer.lce_content_view_show_animation_time));

        animSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                //Reset translateY value
                contentView.setTranslationY(0);
                loadingView.setTranslationY(0);

                contentView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Alpha and translation are restored so the views are ready for the next switch.
                loadingView.setVisibility(View.GONE);

                // Reset View to original state
                loadingView.setAlpha(1f);
                contentView.setTranslationY(0);
                loadingView.setTranslationY(0);
            }
        });
        animSet.start();
    }
}
