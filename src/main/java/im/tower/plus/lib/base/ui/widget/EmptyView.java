package im.tower.plus.lib.base.ui.widget;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.tower.plus.lib.base.ui.R;

/**
 * Empty and error state: an icon, a title, a text and a retry button. showErrorByResponseCode
 * picks the texts and the icon by HTTP code the way TWMvpLceFragment does for its error view.
 * Declared in Java so Kotlin callers can pass a lambda to setOnRetryClickListener.
 */
public class EmptyView extends LinearLayout {

    private ImageView mIcon;
    private TextView mTitle;
    private TextView mText;
    private Button mRetry;

    /**
     * Plus teams get no Tower artwork, so in plus mode the error states show text only.
     */
    private boolean mIsPlus = false;

    public EmptyView(Context context) {
        this(context, null);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        LayoutInflater.from(context).inflate(R.layout.view_empty, this, true);
        mIcon = findViewById(R.id.empty_view_icon);
        mTitle = findViewById(R.id.empty_view_title);
        mText = findViewById(R.id.empty_view_text);
        mRetry = findViewById(R.id.empty_view_retry);
    }

    public void setOnRetryClickListener(View.OnClickListener listener) {
        mRetry.setOnClickListener(listener);
    }

    public void setPlus(boolean isPlus) {
        mIsPlus = isPlus;
    }

    /**
     * Shows this view with the texts for the code: 500, 404 and 403 get their own title, text
     * and icon; any other code (0 for a failure without a response) gets the network text. The
     * title then is msg, or "错误 code" when msg is empty and there was a response.
     */
    public void showErrorByResponseCode(int code, String msg) {
        final String title;
        final String content;
        final int icon;
        switch (code) {
            case 500:
                title = getContext().getString(R.string.error_tips_500_title);
                content = getContext().getString(R.string.error_tips_500);
                icon = R.drawable.ic_error_500_tower2;
                break;
            case 404:
                title = getContext().getString(R.string.error_tips_404_title);
                content = getContext().getString(R.string.error_tips_404);
                icon = R.drawable.ic_error_404_tower2;
                break;
            case 403:
                title = getContext().getString(R.string.error_tips_403_title);
                content = getContext().getString(R.string.error_tips_403);
                icon = R.drawable.ic_error_403_tower2;
                break;
            default:
                if (!TextUtils.isEmpty(msg)) {
                    title = msg;
                } else if (code > 0) {
                    title = "错误 " + code;
                } else {
                    title = getContext().getString(R.string.empty_view_network_title);
                }
                content = getContext().getString(R.string.error_tips_network);
                icon = R.drawable.ic_error_network_tower2;
                break;
        }
        if (mIsPlus) {
            mIcon.setVisibility(GONE);
        } else {
            mIcon.setVisibility(VISIBLE);
            mIcon.setImageResource(icon);
        }
        mTitle.setText(title);
        mText.setText(content);
        mRetry.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void setEmptyIcon(@DrawableRes int resId) {
        mIcon.setVisibility(VISIBLE);
        mIcon.setImageResource(resId);
    }

    public void setEmptyText(@StringRes int resId) {
        mText.setText(resId);
    }

    public void setEmptyTitle(@StringRes int resId) {
        mTitle.setText(resId);
    }

    public void hideRetryBtn() {
        mRetry.setVisibility(GONE);
    }
}
