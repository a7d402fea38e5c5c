// Stand-in for com.tbruyelle.rxpermissions2.RxPermissions (RxPermissions 0.9.x): asks Android for
// runtime permissions through a headless fragment added to the activity (a support Fragment in a
// FragmentActivity, a framework Fragment otherwise) and emits once: true when every permission is
// granted. Permissions already granted answer true at once, without asking.
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import io.reactivex.Observable;
import io.reactivex.subjects.AsyncSubject;

public class RxPermissions {
    private static final String TAG = "RxPermissions";
    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    /** Must be subscribed on the main thread. */
    public Observable<Boolean> request(final String... permissions) {
        return Observable.defer(() -> {
            // An empty permission list gives true at once in this stub, unlike RxPermissions,
            // which throws IllegalArgumentException when no permission is passed.
            if (allGranted(permissions)) return Observable.just(true);
            // An AsyncSubject keeps the answer for a subscriber that comes after it.
            AsyncSubject<Boolean> answer = AsyncSubject.create();
            ask(permissions, answer);
            return answer;
        });
    }

    private boolean allGranted(String[] permissions) {
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    private void ask(String[] permissions, AsyncSubject<Boolean> answer) {
        if (activity instanceof FragmentActivity) {
            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
            SupportRequestFragment f = (SupportRequestFragment) fm.findFragmentByTag(TAG);
            if (f == null) {
                f = new SupportRequestFragment();
                fm.beginTransaction().add(f, TAG).commitNowAllowingStateLoss();
            }
            f.requestPermissions(permissions, f.pending.add(answer));
        } else {
            android.app.FragmentManager fm = activity.getFragmentManager();
            FrameworkRequestFragment f = (FrameworkRequestFragment) fm.findFragmentByTag(TAG);
            if (f == null) {
                f = new FrameworkRequestFragment();
                fm.beginTransaction().add(f, TAG).commitAllowingStateLoss();
                fm.executePendingTransactions();
            }
            f.requestPermissions(permissions, f.pending.add(answer));
        }
    }

    /** Answers waiting for their request code. */
    static final class Pending {
        private final SparseArray<AsyncSubject<Boolean>> answers = new SparseArray<>();
        private int nextCode = 1;

        int add(AsyncSubject<Boolean> answer) {
            int code = nextCode;
            nextCode = nextCode % 0xff + 1;
            answers.put(code, answer);
            return code;
        }

        void deliver(int requestCode, int[] grantResults) {
            AsyncSubject<Boolean> answer = answers.get(requestCode);
            if (answer == null) return;
            answers.remove(requestCode);
            boolean granted = grantResults.length > 0;
            for (int r : grantResults) granted &= r == PackageManager.PERMISSION_GRANTED;
            answer.onNext(granted);
            answer.onComplete();
        }
    }

    public static class SupportRequestFragment extends Fragment {
        final Pending pending = new Pending();

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            pending.deliver(requestCode, grantResults);
        }
    }

    @SuppressWarnings("deprecation")
    public static class FrameworkRequestFragment extends android.app.Fragment {
        final Pending pending = new Pending();

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            pending.deliver(requestCode, grantResults);
        }
    }
}
