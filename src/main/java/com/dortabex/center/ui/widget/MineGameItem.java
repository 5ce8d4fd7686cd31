/*
 * List row for one game in the user's own game list. setData fills in the icon, name, gift flag,
 * description and a mode switch from a GameInfoList, using an installed app's package data for
 * local games. Flipping the switch stores mode 1 or 2 for the package with AccelerateManager and
 * swaps in the matching localized background. Tapping the open control launches an installed game,
 * first checking its signature when the data asks for it. While attached, the row is on the Otto
 * bus and prunes the saved game list when its package is uninstalled.
 */
package com.dortabex.center.ui.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.dortabex.center.R;
import com.dortabex.center.application.LocaleHelper;
import com.dortabex.center.application.ZApplication;
import com.dortabex.center.bean.MineGameBean;
import com.dortabex.center.business.device.AccelerateManager;
import com.dortabex.center.business.device.MineGameManager;
import com.dortabex.center.business.otto.BusProvider;
import com.dortabex.center.business.otto.PackageUninstallEvent;
import com.dortabex.center.common.bean.GameInfoList;
import com.dortabex.center.common.view.ViewUtils;
import com.dortabex.center.ui.inject.InjectGameManager;
import com.dortabex.center.utils.AppUtils;
import com.dortabex.center.utils.GameOpenUtils;
import com.dortabex.center.utils.GlideUtils;

import java.util.List;

public class MineGameItem extends RelativeLayout implements View.OnClickListener{

    /**
     * Taken from the application context after initViews. setData needs it for local games.
     */
    private PackageManager packageManager;
    private TextView nameText;
    private ImageView iconImage;

    private RelativeLayout deleteLayout;

    private ImageView giftFlag;
    private TextView descText;
    private SwitchButton toggle;



    private RelativeLayout gameLayout;
    private RelativeLayout lineLayout;

    private GameInfoList gameInfo;
    private boolean toggleEnabled=true;
    private Boolean enabled;

    public MineGameItem(Context context) {
        this(context,null);
    }

    public MineGameItem(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public MineGameItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();


        packageManager = ZApplication.getAppContext().getPackageManager();

    }

    private void initViews() {
        enabled=true;
        LayoutInflater.from(getContext()).inflate(R.layout.minegameitem, this);


        nameText = ViewUtils.findView(this, R.id.tv_gamename);
        iconImage = ViewUtils.findView(this, R.id.iv_item_game);
        gameLayout=ViewUtils.findViewAndBindClick(this,R.id.rl_minegame,this);
        deleteLayout = ViewUtils.findViewAndBindClick(this, R.id.rl_delete_pack, this);
        ViewUtils.findViewAndBindClick(this, R.id.tv_item_down1, this);
        lineLayout=ViewUtils.findView(this,R.id.view_line2);
        giftFlag = ViewUtils.findView(this, R.id.iv_gift_flag);
        descText = ViewUtils.findView(this, R.id.tv_item_desc);
        toggle = ViewUtils.findView(this, R.id.cb_toggle);

        // Checked maps to mode 1 and unchecked to mode 2. gameInfo must already be set by setData
        // before the user can toggle.
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    int state = (isChecked ? 1 : 2);
                    setToggleBackground(state, LocaleHelper.getLanguageCode(MineGameItem.this.getContext()));
                    AccelerateManager.getInstance().setInjectMode(gameInfo.getPackname(), state);

            }
        });
    }

	public void setData(GameInfoList gameInfoList) {
        // Null input is ignored, so the row keeps its previous data.
        if (null == gameInfoList) {
            return;
        }

        gameInfo = gameInfoList;

        // "1" shows the gift flag and "0" hides it. A null flag or any other value leaves its
        // visibility as it was.
        if (gameInfo.getGiftflag() != null && gameInfo.getGiftflag().equals("1")) {
            giftFlag.setVisibility(VISIBLE);
        }

        if (gameInfo.getGiftflag() != null && gameInfo.getGiftflag().equals("0")) {
            giftFlag.setVisibility(INVISIBLE);
        }

        // Local games take their icon and label from ApplicationInfo. Others load the icon path
        // with a default logo and use the bean's name.
        if (gameInfo.isLocalGame()) {
            ApplicationInfo info = gameInfo.getApplicationInfo();
            GlideUtils.loadRoundedImageWithDrawable(iconImage, "", 40, info.loadIcon(packageManager));
            String sourcePath = info.publicSourceDir;
            nameText.setText(info.loadLabel(packageManager));

            try {
                PackageInfo manager = ZApplication.getAppContext().getPackageManager().getPackageInfo(info.packageName, 0);
                String version = manager.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            GlideUtils.loadRoundedImage(iconImage, gameInfo.getIconpath(), 40, R.mipmap.logo_dortabex);
            nameText.setText(gameInfo.getGamename());
        }

        // The description follows the bean's injectmode, even when a stored entry below sets the
        // switch differently.
        descText.setText(gameInfo.getInjectmode() == 1 ? getResources().getText(R.string.mapping_game) : getResources().getText(R.string.native_game));

        //获取模式
        boolean find = false;
        List<AccelerateManager.InjectEntry> list = AccelerateManager.getInstance().getInjectEntries();
        // The first stored entry for this package sets the switch; without one, the bean's
        // injectmode is used. For example, a stored mode 2 gives an unchecked switch with the
        // mode-2 background.
        for (AccelerateManager.InjectEntry info : list) {
            if (null != info && info.getPackageName().equals(gameInfo.getPackname())) {
                toggle.setCheckedImmediatelyNoEvent(info.getMode() == 1);
                setToggleBackground(info.getMode(), LocaleHelper.getLanguageCode(this.getContext()));
                find = true;
                break;
            }
        }
        if (!find) {
            toggle.setCheckedImmediatelyNoEvent(gameInfo.getInjectmode() == 1);
            setToggleBackground(gameInfo.getInjectmode(), LocaleHelper.getLanguageCode(this.getContext()));
        }

	}

	/**
	 * Mode 1 gets one drawable and every other mode gets the other. Chinese uses ratio 3 and other
	 * languages 4.2; for example, mode 2 in English gives the English mode-2 drawable at ratio
	 * 4.2.
	 */
	private void setToggleBackground(int mode, int languageCode) {
        float ratio = 3;
        Drawable drawable = null;
        if (mode == 1) {
            if (LocaleHelper.LANGUAGE_CHINESE == languageCode) {
                drawable = getResources().getDrawable(R.mipmap.yingshe_bg_china);
            } else {
                ratio = 4.2f;
                drawable = getResources().getDrawable(R.mipmap.yingshe_bg_english);
            }
        } else {
            if (LocaleHelper.LANGUAGE_CHINESE == languageCode) {
                drawable = getResources().getDrawable(R.mipmap.yuansheng_bg_china);
            } else {
                ratio = 4.2f;
                drawable = getResources().getDrawable(R.mipmap.yuansheng_bg_english);
            }
        }
        toggle.setBackMeasureRatio(ratio);
        toggle.setBackDrawable(drawable);
    }

	public void setLineGone(boolean ifGone){
        if(ifGone){
            lineLayout.setVisibility(GONE);
        }else{
            lineLayout.setVisibility(VISIBLE);
        }
    }


	@Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_delete_pack:

                break;

            case R.id.tv_item_down1:
                // Local games use the ApplicationInfo package name and others use the bean's. When
                // the app is not installed, the tap does nothing.
                String packageName = gameInfo.isLocalGame() ? gameInfo.getApplicationInfo().packageName : gameInfo.getPackname();
                if (AppUtils.isAppInstalled(getContext(), packageName))
                {
                    // A failed signature check shows a dialog instead of opening the game.
                    if (isSignatureInvalid()) {
                        showNotFromDortabexDialog();
                    } else {
                        GameOpenUtils.openGame(getContext(), gameInfo);
                    }

                }
                break;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Registration is paired with the unregister in onDetachedFromWindow, so only attached
        // rows receive bus events.
        BusProvider.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        BusProvider.unregister(this);

        super.onDetachedFromWindow();
    }

    /**
     * The positive button launches the package anyway and the negative one downloads it again,
     * both by the bean's package name.
     */
    private void showNotFromDortabexDialog() {
        enabled = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.not_from_zuoyouapp);

        builder.setPositiveButton(R.string.still_open, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.launchApp(getContext(), gameInfo.getPackname());
            }
        });

        builder.setNegativeButton(R.string.download_again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.downloadApp(getContext(), gameInfo.getPackname());
            }
        });
        builder.show();
    }


	@Subscribe
    public void packageUninstall(PackageUninstallEvent packageUninstallEvent) {
        // Every attached row hears the event. The row of a game whose package is gone (no longer
        // supported, as InjectGameManager prunes on load) drops it from the kept list, saves that
        // list and sends the new game list to the injector.
        String packageName = gameInfo.getPackname();
        if (packageName.equals(packageUninstallEvent.packageName)
                && !AppUtils.isSupportedApp(getContext(), packageName)) {
            // The list is edited on the object that getMineGame returns, and that same object is
            // then saved.
            MineGameBean mineGame = InjectGameManager.getInstance().getMineGame();
            mineGame.getInfos().remove(packageName);
            InjectGameManager.getInstance().saveAppInfos(mineGame, "/appInfo.txt");
            MineGameManager.getInstance().refreshGames(true, null);
        }
    }

    /**
     * The signature is checked only when the data's signature field is "1". A null or any other
     * value counts as valid.
     */
    private Boolean isSignatureInvalid() {

        if (gameInfo.getSignature() != null && gameInfo.getSignature().equals("1")) {
            return !AppUtils.hasValidSignature(getContext(), gameInfo.getPackname()); //false为签名正确，true为不正确
        }
        return false;
    }
}
