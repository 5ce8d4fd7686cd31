package com.dortabex.center.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class AddGameViewHolder extends RecyclerView.ViewHolder {

    public AddGameViewHolder(View itemView) {
        super(itemView);
    }
}
