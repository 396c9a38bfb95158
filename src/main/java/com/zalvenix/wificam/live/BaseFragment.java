/*
 * Base for the app's fragments: captures the host context and the application object on attach,
 * and collects Rx subscriptions that are disposed when the view is destroyed.
 */
package com.zalvenix.wificam.live;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import androidx.fragment.app.Fragment;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import com.zalvenix.wificam.application.WificamApplication;

public abstract class BaseFragment extends Fragment {

    protected Context context;
    protected WificamApplication app;

    private CompositeDisposable disposables = new CompositeDisposable();

    protected void clearDisposables() {
        if (disposables != null) {
            disposables.dispose();
        }
    }

    protected void addDisposable(Disposable disposable) {
        if (disposables != null) {
            disposables.add(disposable);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Below API level 23 this overload fills the same fields as the Context one.
        if (Build.VERSION.SDK_INT < 23) {
            context = activity;
            app = (WificamApplication) activity.getApplicationContext();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The cast throws ClassCastException unless the application object is a
        // WificamApplication.
        this.app = (WificamApplication) context.getApplicationContext();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends every subscription added through addDisposable.
        clearDisposables();
    }
}
