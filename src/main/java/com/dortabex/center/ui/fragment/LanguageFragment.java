package com.dortabex.center.ui.fragment;

import android.view.View;

import com.dortabex.center.R;
import com.dortabex.center.application.LocaleHelper;
import com.dortabex.center.ui.fragment.base.BaseFragment;

/**
 * 语言设置: Chinese or English. The choice is stored for LocaleHelper, the open screens are told
 * through LanguageChangeEvent, and this page redraws itself in the new language.
 */
public class LanguageFragment extends BaseFragment {
    private View checkZh;
    private View checkEn;

    public static LanguageFragment newInstance() {
        return new LanguageFragment();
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
        return R.layout.fragment_language;
    }

    @Override
    public void bindView(View view) {
        titleBarByRes(R.string.language_title);
        findViewAttachOnclick(R.id.language_zh);
        findViewAttachOnclick(R.id.language_en);
        checkZh = findView(R.id.iv_check_zh);
        checkEn = findView(R.id.iv_check_en);
        boolean chinese = LocaleHelper.getLanguageCode(getContext()) == LocaleHelper.LANGUAGE_CHINESE;
        checkZh.setVisibility(chinese ? View.VISIBLE : View.INVISIBLE);
        checkEn.setVisibility(chinese ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int code;
        switch (v.getId()) {
            case R.id.language_zh:
                code = LocaleHelper.LANGUAGE_CHINESE;
                break;
            case R.id.language_en:
                code = LocaleHelper.LANGUAGE_ENGLISH;
                break;
            default:
                return;
        }
        if (code != LocaleHelper.getLanguageCode(getContext())) {
            LocaleHelper.setLanguage(getContext(), code);
            getActivity().recreate();
        }
    }
}
