package com.dortabex.center.ui.fragment;

import android.content.pm.PackageManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.dortabex.center.application.ZApplication;
import com.dortabex.center.R;
import com.dortabex.center.bean.AppInfos;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * 搜索游戏: the add-game list narrowed to the apps whose name contains the typed text. Adding and
 * removing work as on the add-game page.
 */
public class GameSearchFragment extends AddGameFragment {
    private volatile String query = "";

    public static GameSearchFragment newInstance() {
        return new GameSearchFragment();
    }

    @Override
    protected boolean useFirstHeader() {
        return false;
    }

    @Override
    protected boolean useSearchHeader() {
        return true;
    }

    @Override
    public void bindView(View rootView) {
        super.bindView(rootView);
        EditText searchText = findView(R.id.etSearch);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                query = s.toString().trim().toLowerCase(Locale.getDefault());
                loadData();
            }
        });
    }

    @Override
    public List<AppInfos> loadInstalledApps() {
        List list = super.loadInstalledApps();
        if (list == null) {
            return null;
        }
        PackageManager pm = ZApplication.getAppContext().getPackageManager();
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            Object item = iterator.next();
            // The 2001 header row and every app whose name lacks the text are left out.
            if (!(item instanceof AppInfos) || !String.valueOf(((AppInfos) item).getApplicationInfo().loadLabel(pm))
                    .toLowerCase(Locale.getDefault()).contains(query)) {
                iterator.remove();
            }
        }
        return list;
    }
}
