package com.dortabex.center.ui.fragment;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.dortabex.center.R;
import com.dortabex.center.ui.activity.MainActivity;
import com.dortabex.center.ui.fragment.base.BaseFragment;

/**
 * Shown once a controller is connected (args typeName, firstConnect): key mapping leads to its
 * activation tutorial, native mode straight to the main screen.
 */
public class ModeFragment extends BaseFragment {

    public static ModeFragment newInstance() {
        return new ModeFragment();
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
        return R.layout.fragment_mode;
    }

    @Override
    public void bindView(View view) {
        titleBarByRes(R.string.connect_succ_title);
        TextView nameText = findView(R.id.tv_mode_title);
        String name = getArguments() == null ? null : getArguments().getString("typeName");
        nameText.setText(getString(R.string.mode_connected, name == null ? "" : name));
        findViewAttachOnclick(R.id.btn_mapping_mode);
        findViewAttachOnclick(R.id.btn_native_mode);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        FragmentActivity activity = getActivity();
        switch (v.getId()) {
            case R.id.btn_mapping_mode:
                PageNavigator.showTutorial(activity);
                activity.finish();
                break;
            case R.id.btn_native_mode:
                startActivity(new Intent(activity, MainActivity.class));
                activity.finish();
                break;
        }
    }
}
