/*
 * Holds a list row whose root view is itself a MineGameItem, cast once in the constructor so
 * binders can reach it through gameItem.
 */
package com.dortabex.center.ui.mine.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dortabex.center.ui.widget.MineGameItem;

public class MineGameViewHolder extends RecyclerView.ViewHolder {

    public MineGameItem gameItem;

    public MineGameViewHolder(View view) {
        super(view);
        gameItem = (MineGameItem) view;
    }
}
