package com.zalvenix.wificam.live;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v4.a.h;

import a.a.b.CompositeDisposable;
import a.a.b.Disposable;
import com.zalvenix.wificam.application.WificamApplication;

public abstract class BaseFragment extends h {

    protected Context context;
    protected WificamApplication app;

    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * The container is never null here, since it is created with the field; the checks only guard
     * against that.
     */
    protected void clearDisposables() {
        if (disposables != null) {
            disposables.a();
        }
    }

    protected void addDisposable(Disposable disposable) {
        if (disposables != null) {
            disposables.a(disposable);
        }
    }

    @Override
    public void a(Activity activity) {
        super.a(activity);
        // From API 23 on, the Context overload below also runs and sets these, so this path only
        // covers older systems.
        if (Build.VERSION.SDK_INT < 23) {
            context = activity;
            app = (WificamApplication) activity.getApplicationContext();
        }
    }

    @Override
    public void a(Context context) {
        super.a(context);
        this.context = context;
        this.app = (WificamApplication) context.getApplicationContext();
    }

    @Override
    public void q() {
        super.q();
        clearDisposables();
    }
}
