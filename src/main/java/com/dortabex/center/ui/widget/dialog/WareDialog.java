package com.dortabex.center.ui.widget.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dortabex.center.R;
import com.dortabex.center.ui.fragment.PageNavigator;

/**
 * Dialog-styled screen started by InjectService when key mapping was activated before but its
 * service is not running now (e.g. after a restart): it leads to the activation tutorial.
 */
public class WareDialog extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_inject_tip);
        ((TextView) findViewById(R.id.tv_tip_message)).setText(getMessage());
        findViewById(R.id.btn_tip_go).setOnClickListener(this);
        findViewById(R.id.btn_tip_cancel).setOnClickListener(this);
    }

    protected int getMessage() {
        return R.string.ware_dialog_msg;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_tip_go) {
            PageNavigator.showTutorial(this);
        }
        finish();
    }
}
