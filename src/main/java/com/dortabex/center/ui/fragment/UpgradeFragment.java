package com.dortabex.center.ui.fragment;

import android.view.View;
import android.widget.TextView;

import com.dortabex.center.R;
import com.dortabex.center.application.AppState;
import com.dortabex.center.ui.fragment.base.BaseFragment;

/**
 * Shown after a firmware update has finished: the controller's name and a button to leave.
 */
public class UpgradeFragment extends BaseFragment {

    public static UpgradeFragment newInstance() {
        return new UpgradeFragment();
    }

    @Override
    protected boolean useFirstHeader() {
        return true;
    }

    @Override
    protected boolean shouldLoadDelayed() {
        return false;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_upgrade;
    }

    @Override
    public void bindView(View view) {
        titleBarByRes(R.string.upgrade_title);
        TextView infoText = findView(R.id.tv_upgrade_info);
        infoText.setText(getString(R.string.upgrade_done, AppState.handleName));
        findViewAttachOnclick(R.id.btn_upgrade_done);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_upgrade_done) {
            getActivity().finish();
        }
    }
}
