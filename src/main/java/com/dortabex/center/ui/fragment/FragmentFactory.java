/*
 * A single shared factory that turns an integer page id into a new BaseFragment instance, so a
 * host can pick the page to show from a number. Ids that match no case produce null.
 */
package com.dortabex.center.ui.fragment;

import com.dortabex.center.ui.fragment.base.BaseFragment;

/**
 * Fragment工厂类
 */
public class FragmentFactory {
    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static FragmentFactory instance = new FragmentFactory();

    private FragmentFactory() {
    }

    public static FragmentFactory getInstance() {
        return instance;
    }

    public BaseFragment createFragment(int id) {
        BaseFragment fragment = null;
        // Each matching case builds a new instance through that fragment's newInstance. With no
        // default branch, an unknown id returns null, so callers must check for it.
        switch (id) {
            case 4118:
                fragment = BluetoothPairFragment.newInstance();
                break;
            case 4183:
                fragment = DfuUpdateFragment.newInstance();
                break;
            case 4117:
                fragment = JoystickDevListFragment.newInstance();
                break;
            case 4161:
                fragment = GattConnectFragment.newInstance();
                break;
            case 4163:
                fragment = MappingFragment.newInstance();
                break;
            case 4168:
                fragment = ModeFragment.newInstance();
                break;
            case 4169:
                fragment = AddGameFragment.newInstance();
                break;
            case 4170:
                fragment = GameSearchFragment.newInstance();
                break;
            case 4176:
                fragment = ThemeSettingFragment.newInstance();
                break;
            case 4177:
                fragment = LanguageFragment.newInstance();
                break;
            case 4180:
                fragment = ActivateTutorialFragment.newInstance();
                break;

            case 4184:
                fragment = ConnectFragment.newInstance();
                break;

            case 4182:
                fragment = FirstConnectFragment.newInstance();
                break;
            case 4185:
                fragment = UpgradeFragment.newInstance();
                break;
        }
        return fragment;
    }
}
