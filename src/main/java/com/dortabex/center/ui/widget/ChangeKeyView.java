/*
 * A key-change panel inflated from change_key_item with save, don't-save and close controls. Each
 * control forwards to a single ChangeKeyListener when one is set. It has two save layouts:
 * showSaveLayout2 hides the first and shows the second, and the save buttons in both call the same
 * onSave.
 */
package com.dortabex.center.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortabex.center.R;

public class ChangeKeyView extends FrameLayout {

    private Button noSaveButton;  //不保存
    private Button saveButton;    //保存
    private Button saveButton2;
    private LinearLayout saveLayout2;
    private LinearLayout saveLayout;
    private TextView titleText;
    private ImageView closeImage;

    /**
     * May be null. Each click handler checks it when clicked, so taps before it is set are
     * silently ignored.
     */
    private ChangeKeyListener changeKeyListener;

    public void setChangeKeyListener(ChangeKeyListener changeKeyListener) {
        this.changeKeyListener = changeKeyListener;
    }

    public ChangeKeyView(Context context) {
        this(context, null);
    }

    public ChangeKeyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChangeKeyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Protected so subclasses can extend setup. bindViews looks children up by id, so the layout
     * must be inflated before it runs.
     */
    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.change_key_item, this);
        bindViews();
    }

    /**
     * The switch only goes one way. No method here shows the first save layout again.
     */
    public void showSaveLayout2() {
        saveLayout.setVisibility(View.GONE);
        saveLayout2.setVisibility(View.VISIBLE);
    }

    /**
     * Takes a string resource id, not literal text.
     */
    public void setTvTitle(int resId) {
        titleText.setText(resId);
    }

    private void bindViews() {
        saveButton2 = (Button) findViewById(R.id.btn_save2);
        saveLayout= (LinearLayout) findViewById(R.id.save_layout);
        saveLayout2 = (LinearLayout) findViewById(R.id.save_layout2);
        titleText = (TextView) findViewById(R.id.tv_title);
        closeImage = (ImageView) findViewById(R.id.close);
        noSaveButton = (Button) findViewById(R.id.btn_no_save);
        saveButton = (Button) findViewById(R.id.btn_save);
        // Don't-save maps to onCancel and the close icon maps to onClose, so callers can treat
        // dismissing the panel differently from rejecting the change.
        noSaveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (changeKeyListener != null) {
                    changeKeyListener.onCancel();
                }
            }
        });

        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (changeKeyListener != null) {
                    changeKeyListener.onSave();
                }
            }
        });

        // Behaves exactly like saveButton, so the listener cannot tell which layout the save came
        // from.
        saveButton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (changeKeyListener != null) {
                    changeKeyListener.onSave();
                }
            }
        });

        closeImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (changeKeyListener != null) {
                    changeKeyListener.onClose();
                }
            }
        });

    }

    public interface ChangeKeyListener {
        void onSave();
        void onCancel();
        void onClose();
    }
}
