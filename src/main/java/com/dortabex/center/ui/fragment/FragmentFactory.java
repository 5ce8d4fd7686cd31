package com.dortabex.center.ui.fragment;

import com.dortabex.center.ui.fragment.base.BaseFragment;

/**
 * Fragment工厂类
 */
public class FragmentFactory {
    /**
     * Eager singleton; the constructor is private.
     */
    private static FragmentFactory instance = new FragmentFactory();

    private FragmentFactory() {
    }

    public static FragmentFactory getInstance() {
        return instance;
    }

    /**
     * Maps a numeric page id to a new fragment. An id not listed returns null, so callers must
     * allow for it. FirstConnectFragment is id 4182.
     */
    public BaseFragment createFragment(int id) {
        BaseFragment fragement = null;
        switch (id) {
            case 4118:
                fragement = BluetoothPairFragment.cancelRequests();
                break;
            case 4183:
                fragement = DfuUpdateFragment.cancelRequests();
                break;
            case 4117:
                fragement = JoystickDevListFragment.cancelRequests();
                break;
            case 4161:
                fragement = GattConnectFragment.cancelRequests();
                break;
            case 4163:
                fragement = MappingFragment.cancelRequests();
                break;
            case 4168:
                fragement = ModeFragment.cancelRequests();
                break;
            case 4169:
                fragement = AddGameFragment.cancelRequests();
                break;
            case 4170:
                fragement = GameSearchFragment.cancelRequests();
                break;
            case 4176:
                fragement = ThemeSettingFragment.cancelRequests();
                break;
            case 4177:
                fragement = LanguageFragment.cancelRequests();
                break;
            case 4180:
                fragement = ActivateTutorialFragment.cancelRequests();
                break;

            case 4184:
                fragement = ConnectFragment.cancelRequests();
                break;

            case 4182:
                fragement = FirstConnectFragment.cancelRequests();
                break;
            case 4185:
                fragement = UpgradeFragment.cancelRequests();
                break;
        }
        return fragement;
    }
}
