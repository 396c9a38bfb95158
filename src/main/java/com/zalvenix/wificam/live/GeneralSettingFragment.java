/*
 * Shows the general settings screen: a back row that closes the host activity and four rows that
 * each open an information activity. When the device language is English, the user agreement and
 * disclaimer rows and two related views are hidden. An update badge follows the application's
 * new-version flag, checked when the view is built and again on each EventBus emission for key
 * 43522. That subscription is kept in the base disposables and ends in onDestroyView.
 */
package com.zalvenix.wificam.live;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalvenix.tf023.R;
import com.zalvenix.wificam.AppInfoActivity;
import com.zalvenix.wificam.DisclaimerActivity;
import com.zalvenix.wificam.HelpActivity;
import com.zalvenix.wificam.UserAgreementActivity;
import com.zalvenix.wificam.bus.EventBus;
import com.zalvenix.wificam.utils.DeviceUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

public class GeneralSettingFragment extends BaseFragment implements View.OnClickListener {

    private LinearLayout backButton, helpButton, disclaimerButton,
            userAgreementButton, appInfoButton;

    private ImageView updateBadge;

    private void setClickListeners() {
        backButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        userAgreementButton.setOnClickListener(this);
        disclaimerButton.setOnClickListener(this);
        appInfoButton.setOnClickListener(this);
    }

    // Refresh the update badge whenever event 43522 is posted
    private void observeUpdates() {
        // observeOn moves delivery to the main thread, where the badge view may be changed; the
        // emitted Boolean is ignored and the application flag is read instead.
        addDisposable(EventBus.getInstance().observe(43522, Boolean.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) {
                        updateBadgeVisibility();
                    }
                }));
    }

    /**
     * The badge follows the new app version flag of the application.
     */
    private void updateBadgeVisibility() {
        // app is set in onAttach, which runs before onCreateView.
        if (app.hasNewAppVersion()) {
            updateBadge.setVisibility(View.VISIBLE);
        } else {
            updateBadge.setVisibility(View.GONE);
        }
    }

    private void initViews(View view) {
        backButton = (LinearLayout) view.findViewById(R.id.btn_general_setting_back);
        helpButton = (LinearLayout) view.findViewById(R.id.btn_general_help);
        userAgreementButton = (LinearLayout) view.findViewById(R.id.btn_user_agreement);
        disclaimerButton = (LinearLayout) view.findViewById(R.id.btn_disclaimer);
        appInfoButton = (LinearLayout) view.findViewById(R.id.btn_app_info);
        updateBadge = (ImageView) view.findViewById(R.id.iv_app_update_1);
        // Putting the constant first keeps a null language from throwing.
        if ("en".equals(DeviceUtils.getLanguage())) {
            userAgreementButton.setVisibility(View.GONE);
            disclaimerButton.setVisibility(View.GONE);
            view.findViewById(R.id.iv_user_agreement_xian).setVisibility(View.GONE);
            view.findViewById(R.id.iv_disclaimer_xian).setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("GeneralSettingFragment", "onCreateView: ");
        View view = inflater.inflate(R.layout.fragment_general_setting, container, false);
        initViews(view);
        // Listeners go onto the fields found by initViews, so initViews must run first.
        setClickListeners();
        observeUpdates();
        // Sets the badge from the current flag without waiting for an event.
        updateBadgeVisibility();
        return view;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        // CLEAR_TOP closes any activities above an existing instance of the target in the task and
        // brings that instance forward.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // An unmatched view id does nothing.
        switch (v.getId()) {
            case R.id.btn_general_setting_back:
                // Back ignores the prepared intent and finishes the host activity.
                getActivity().finish();
                break;
            case R.id.btn_general_help:
                intent.setClass(context, HelpActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_user_agreement:
                intent.setClass(context, UserAgreementActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_disclaimer:
                intent.setClass(context, DisclaimerActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_app_info:
                intent.setClass(context, AppInfoActivity.class);
                startActivity(intent);
                break;
        }
    }

}
