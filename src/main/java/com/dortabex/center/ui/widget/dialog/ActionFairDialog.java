package com.dortabex.center.ui.widget.dialog;

import com.dortabex.center.R;

/**
 * Started by InjectService when key mapping is still not running two minutes after the WareDialog
 * prompt: activation failed, and the tutorial is offered again.
 */
public class ActionFairDialog extends WareDialog {

    @Override
    protected int getMessage() {
        return R.string.action_fail_msg;
    }
}
