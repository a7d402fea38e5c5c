/*
 * Wraps each view given to setContentView(View) in a FrameLayout sheet that lies over a
 * full-window click catcher inside a CoordinatorLayout. The window is stretched to full size so
 * the coordinator spans it. The behavior is made hideable when the dialog is built, and its
 * callback turns STATE_HIDDEN into cancel(). setCancelable keeps the behavior's hideability and
 * the outside-touch cancelling in step with the dialog's own flag.
 */
package im.tower.plus.android.widget.bottomsheet;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import im.tower.plus.android.R;

/**
 * Modal bottom sheet: the content view sits in a sheet (id design_bottom_sheet) at the bottom of a
 * full-window CoordinatorLayout, driven by a CustomBottomSheetBehavior that getBehavior() exposes.
 * Dragging the sheet away or touching outside it cancels the dialog.
 */
public class CustomBottomSheetDialog extends AppCompatDialog {

    /**
     * One behavior per dialog; getBehavior hands it out so callers can set the peek height or the
     * scrolling child.
     */
    private final CustomBottomSheetBehavior<FrameLayout> mBehavior = new CustomBottomSheetBehavior<>();
    /**
     * Mirrors the dialog's cancelable flag, which the outside-touch listener checks.
     */
    private boolean mCancelable = true;

    public CustomBottomSheetDialog(@NonNull Context context) {
        super(context, R.style.Theme_Design_Light_BottomSheetDialog);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // Hideable from the start, so a drag can hide the sheet, which the callback below turns
        // into cancel().
        mBehavior.setHideable(true);
        mBehavior.setBottomSheetCallback(new CustomBottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == CustomBottomSheetBehavior.STATE_HIDDEN) {
                    cancel();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            // Full size, so the coordinator, its touch catcher and the behavior's parentHeight
            // cover the whole window.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(wrapInBottomSheet(view));
    }

    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        mCancelable = cancelable;
        // A dialog that cannot be cancelled also cannot be dragged to hidden.
        mBehavior.setHideable(cancelable);
    }

    /**
     * A sheet hidden by an earlier drag opens collapsed again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (mBehavior.getState() == CustomBottomSheetBehavior.STATE_HIDDEN) {
            mBehavior.setState(CustomBottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    public CustomBottomSheetBehavior<FrameLayout> getBehavior() {
        return mBehavior;
    }

    private View wrapInBottomSheet(View view) {
        Context context = getContext();
        CoordinatorLayout coordinator = new CoordinatorLayout(context);

        View touchOutside = new View(context);
        touchOutside.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCancelable && isShowing()) {
                    cancel();
                }
            }
        });
        // The touch catcher is added first, so the sheet added later lies above it and receives
        // touches within its own bounds.
        coordinator.addView(touchOutside, new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout bottomSheet = new FrameLayout(context);
        bottomSheet.setId(R.id.design_bottom_sheet);
        // Uses the theme's colorBackground, or opaque white when the theme does not define it.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
        bottomSheet.setBackgroundColor(a.getColor(0, 0xFFFFFFFF));
        a.recycle();
        // Touches on the sheet stay on the sheet.
        bottomSheet.setClickable(true);
        bottomSheet.addView(view);

        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // TOP gravity leaves the sheet at top 0 after layout, and the behavior's offsets then move
        // it down from there.
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        params.setBehavior(mBehavior);
        coordinator.addView(bottomSheet, params);
        return coordinator;
    }
}
