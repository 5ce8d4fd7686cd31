package com.dortabex.center.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.List;

/**
 * Shows guide pictures one after another, a tap going to the next; the tap on the last one
 * reports onItemClick.
 */
public class GuideInjectView extends FrameLayout {

    public interface OnItemClickListener {
        void onItemClick();
    }

    private final List<Integer> images;
    private final ImageView imageView;
    private int index;
    private OnItemClickListener listener;

    public GuideInjectView(Context context, List<Integer> images) {
        super(context);
        this.images = images;
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        imageView.setImageResource(images.get(0));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (++index < GuideInjectView.this.images.size()) {
                    imageView.setImageResource(GuideInjectView.this.images.get(index));
                } else if (listener != null) {
                    listener.onItemClick();
                }
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
