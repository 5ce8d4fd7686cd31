/*
 * A list row showing an installed app's label and icon, with a button styled as remove or add
 * depending on whether the entry is already added.
 */
package com.dortabex.center.ui.widget;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortabex.center.R;
import com.dortabex.center.application.ZApplication;
import com.dortabex.center.bean.AppInfos;
import com.dortabex.center.utils.AppUtils;
import com.dortabex.center.utils.GlideUtils;
import com.dortabex.center.utils.KeyTemplateUtils;

public class AddGameItemView extends LinearLayout {
    public TextView nameText;
    public TextView addButton;
    private ImageView iconView;
    private PackageManager packageManager;

    public AddGameItemView(Context context) {
        this(context, null);
    }

    public AddGameItemView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AddGameItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();

        // The package manager comes from the application context and is what setData uses to load
        // the label and icon.
        packageManager = ZApplication.getAppContext().getPackageManager();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.addgame_item, this);
        nameText = (TextView) findViewById(R.id.tv_name);
        addButton = (TextView) findViewById(R.id.tv_add);
        iconView = (ImageView) findViewById(R.id.icons);
    }

    /**
     * A null entry or an app that is no longer installed returns early and leaves the row's
     * previous text and icon in place, which matters when the row is reused. The icon drawable is
     * loaded from the package manager and handed to GlideUtils.
     */
    public void setData(AppInfos appInfos) {
        if (appInfos == null) {
            return;
        }
        ApplicationInfo applicationInfo = appInfos.getApplicationInfo();
        if (!AppUtils.isAppInstalled(ZApplication.getAppContext(), applicationInfo.packageName))
            return;
        nameText.setText(applicationInfo.loadLabel(packageManager));
        GlideUtils.loadRoundedImageWithDrawable(iconView, "", 0, applicationInfo.loadIcon(packageManager));

        // Both branches use the same text color; only the label and the background drawable differ
        // between added and not-added.
        if (appInfos.isAdd()) {
            addButton.setText(KeyTemplateUtils.getString(R.string.remove));
            addButton.setTextColor(getResources().getColor(R.color.cl_while));
            addButton.setBackgroundResource(R.drawable.bg_info_r20);
        } else {
            addButton.setText(KeyTemplateUtils.getString(R.string.add));
            addButton.setTextColor(getResources().getColor(R.color.cl_while));
            addButton.setBackgroundResource(R.drawable.bg_000000_stroke3_r10);
        }
    }

}
