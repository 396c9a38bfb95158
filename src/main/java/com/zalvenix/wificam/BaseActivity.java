/*
 * Base for the app's screens. onCreate fills the shared application and context fields, then calls
 * the subclass hook onInit. onResume sends pageName to the application as the name of the screen
 * in front. onDestroy disposes every Rx subscription registered through addDisposable.
 */
package com.zalvenix.wificam;

import android.content.Context;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;

import com.zalvenix.wificam.application.WificamApplication;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * 界面基类
 *
 */
public abstract class BaseActivity extends AppCompatActivity
{
    protected WificamApplication app;
    protected Context context;
    /**
     * Only read in onResume, so a subclass that assigns it in its own onCreate is already named by
     * the time it is sent.
     */
    protected String pageName = "unknown_activity";
    private CompositeDisposable disposables = new CompositeDisposable();
    private void initBase()
    {
        app = (WificamApplication) getApplication();
        context = this;
        onInit();
    }

    public void addDisposable(Disposable disposable) {
        if (disposables != null) {
            disposables.add(disposable);
        }
    }

    protected abstract void onInit();

    protected void disposeAll() {
        if (disposables != null) {
            disposables.dispose();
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
        // Once the composite is disposed, RxJava disposes anything added to it later right away.
        disposeAll();
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.setTopActivityName(pageName);
    }
}
