package com.zalvenix.wificam;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.c;

import com.zalvenix.wificam.application.WificamApplication;

/**
 * 界面基类
 *
 */
public abstract class BaseActivity extends c
{
    protected WificamApplication app;
    protected Context context;
    protected String pageName = "unknown_activity";
    /**
     * Holds subscriptions added through addDisposable until the activity is destroyed.
     */
    private a.a.b.a_2 disposables = new a.a.b.a_2();
    /**
     * Runs right after super.onCreate, so app and context are set before a subclass's onCreate
     * continues. onInit runs before the subclass sets its layout.
     */
    private void initBase()
    {
        app = (WificamApplication) getApplication();
        context = this;
        onInit();
    }

    public void addDisposable(a.a.b.b disposable) {
        if (disposables != null) {
            disposables.a(disposable);
        }
    }

    protected abstract void onInit();

    protected void disposeAll() {
        if (disposables != null) {
            disposables.a();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initBase();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disposeAll();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records which page is in front. Shared callbacks use it to decide whether to react.
        app.setSerial(pageName);
    }
}
