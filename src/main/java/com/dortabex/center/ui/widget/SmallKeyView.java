package com.dortabex.center.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dortabex.center.R;
import com.dortabex.center.bean.KeyMappingData;
import com.dortabex.center.bean.KeyMappingData.CopyNormalKey;
import com.dortabex.center.bean.KeyMappingData.KeyTemplate;
import com.dortabex.center.bean.KeyMappingData.MultiFunctionKey;
import com.dortabex.center.bean.KeyMappingData.Position;

import java.util.List;

/**
 * Overlay of the current template: one small labelled key at each touch position of the
 * template (keys, their mapping positions and copies, sticks, and the keyboard's direction keys,
 * mouse and mouse stick).
 * A position is the centre of its key, in the window's pixels.
 */
public class SmallKeyView extends FrameLayout {

    protected final FrameLayout keyLayout;
    private final TextView keyText;

    public SmallKeyView(Context context, KeyTemplate template) {
        super(context);
        keyLayout = new FrameLayout(context);
        addView(keyLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        keyText = new TextView(context);
        keyText.setTextColor(Color.WHITE);
        keyText.setBackgroundResource(R.drawable.mode_toast_bg);
        keyText.setVisibility(GONE);
        addView(keyText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        showTemplate(template);
    }

    /**
     * Shows a line of text from the injector (its fpsVir message) at the top of the overlay.
     */
    public void updateKeyText(String text) {
        keyText.setText(text);
        keyText.setVisibility(VISIBLE);
    }

    protected void showTemplate(KeyTemplate template) {
        keyLayout.removeAllViews();
        if (template == null) {
            return;
        }
        addKeys(template.getNormalKeyList());
        addKeys(template.getVirtualKeyList());
        if (template.getRockerList() != null) {
            for (KeyMappingData.Rocker rocker : template.getRockerList()) {
                addKey(getContext().getString(R.string.key_rocker), rocker.getPosition(), null);
            }
        }
        if (template.getOrientationKey() != null) {
            addKey(template.getOrientationKey().getKeyName(), template.getOrientationKey().getPosition(), null);
        }
        if (template.getMouse() != null) {
            addKey(template.getMouse().getKeyName(), template.getMouse().getPosition(), null);
        }
        if (template.getMouseRocker() != null) {
            addKey(getContext().getString(R.string.key_mouse), template.getMouseRocker().getPosition(), null);
        }
    }

    private void addKeys(List<KeyMappingData.NormalKey> keys) {
        if (keys == null) {
            return;
        }
        for (KeyMappingData.NormalKey normalKey : keys) {
            if (normalKey.getMultiFunctionKeyList() == null) {
                continue;
            }
            for (MultiFunctionKey key : normalKey.getMultiFunctionKeyList()) {
                addKey(normalKey.getKeyName(), key.getPosition(), key);
                addKey(normalKey.getKeyName(), key.getMappingPos(), null);
                if (key.isCopy() == 1 && key.getCopyNormalKey() != null) {
                    addKey(normalKey.getKeyName(), key.getCopyNormalKey().getPosition(), key.getCopyNormalKey());
                }
            }
        }
    }

    /**
     * key is the key to set (null for sticks and the keyboard's extras); a copy gets its own
     * colour. Nothing is shown for a missing position.
     */
    protected View addKey(String label, Position position, CopyNormalKey key) {
        if (position == null) {
            return null;
        }
        TextView view = new TextView(getContext());
        view.setText(label);
        view.setTag(label);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setSingleLine();
        view.setBackgroundResource(key != null && !(key instanceof MultiFunctionKey)
                ? R.drawable.small_key_copy_bg : R.drawable.small_key_bg);
        int size = getResources().getDimensionPixelSize(R.dimen.small_key_size);
        keyLayout.addView(view, new LayoutParams(size, size));
        place(view, position);
        return view;
    }

    protected static void place(View view, Position position) {
        int half = view.getLayoutParams().width / 2;
        view.setX(position.getX() - half);
        view.setY(position.getY() - half);
    }
}
