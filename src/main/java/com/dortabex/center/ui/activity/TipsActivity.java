package com.dortabex.center.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dortabex.center.R;

/**
 * A tip in a dialog-styled screen, closed by its button. It can be started from any context.
 */
public class TipsActivity extends Activity {

    public static void start(Context context, String tips) {
        Intent intent = new Intent(context, TipsActivity.class);
        intent.putExtra("tips", tips);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tips);
        ((TextView) findViewById(R.id.tv_tips)).setText(getIntent().getStringExtra("tips"));
        findViewById(R.id.btn_tips_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
