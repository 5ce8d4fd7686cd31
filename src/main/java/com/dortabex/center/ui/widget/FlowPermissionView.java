package com.dortabex.center.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortabex.center.R;
import com.dortabex.center.common.view.ViewUtils;
import com.dortabex.center.ui.activity.MainActivity;
import com.dortabex.center.ui.tools.ToolsHelper;

/**
 * Tutorial step for the float-window permission: the button opens the system setting, and once
 * the permission is granted the tutorial ends in MainActivity.
 */
public class FlowPermissionView extends LinearLayout {
    private TextView openButton;

    public FlowPermissionView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.flow_permission_view, this);
        openButton = ViewUtils.findViewAndBindClick(this, R.id.btn_flow_open, new OnClickListener() {
            @Override
            public void onClick(View v) {
                ToolsHelper.openAppDetailSettings(getContext(), null);
            }
        });
        refreshPermission();
    }

    /** Called on construction and each time the tutorial page resumes. */
    public void refreshPermission() {
        ToolsHelper.checkFloatPermission(getContext(), new ToolsHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                openButton.setText(R.string.enabled);
                openButton.setEnabled(false);
                getContext().startActivity(new Intent(getContext(), MainActivity.class));
            }

            @Override
            public void onDenied() {
                openButton.setText(R.string.enable);
                openButton.setEnabled(true);
            }
        });
    }
}
