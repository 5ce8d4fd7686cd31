package com.dortabex.center.ui.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.dortabex.center.R;
import com.dortabex.center.business.device.MineGameManager;
import com.dortabex.center.business.otto.PackageUninstallEvent;
import com.dortabex.center.common.bean.GameInfoList;
import com.dortabex.center.ui.fragment.base.BaseListFragment;
import com.dortabex.center.ui.mine.holder.MineGameViewHolder;
import com.dortabex.center.ui.widget.MineGameItem;
import com.squareup.otto.Subscribe;

import java.util.List;

/**
 * 我的游戏 (tab 0 of MainActivity): the added games, one MineGameItem row each, and the way to the
 * add-game page. The list is rebuilt on every resume and after a game is added or removed.
 */
public class MappingFragment extends BaseListFragment<GameInfoList, RecyclerView.Adapter> {
    private View emptyView;

    public static MappingFragment newInstance() {
        return new MappingFragment();
    }

    @Override
    protected boolean useIndexHeader() {
        return true;
    }

    /** Loaded on every resume instead (games may have been added or uninstalled meanwhile). */
    @Override
    protected boolean shouldLoadDelayed() {
        return false;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_mapping;
    }

    @Override
    public void bindView(View view) {
        super.bindView(view);
        titleBarByRes(R.string.tab_games);
        emptyView = findView(R.id.tv_empty_games);
        findViewAttachOnclick(R.id.tv_add_game);
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new RecyclerView.Adapter<MineGameViewHolder>() {
            @Override
            public MineGameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                MineGameItem item = new MineGameItem(parent.getContext());
                item.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                return new MineGameViewHolder(item);
            }

            @Override
            public void onBindViewHolder(MineGameViewHolder holder, int position) {
                holder.gameItem.setData(dataList.get(position));
                holder.gameItem.setLineGone(position == dataList.size() - 1);
            }

            @Override
            public int getItemCount() {
                return dataList == null ? 0 : dataList.size();
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        loadData();
    }

    @Override
    protected void loadData() {
        MineGameManager.getInstance().refreshGames(false, new MineGameManager.OnGamesRefreshListener() {
            @Override
            public void onGamesRefreshed(List<GameInfoList> games) {
                if (dataList == null || recyclerView == null) {
                    return;
                }
                dataList.clear();
                dataList.addAll(games);
                recyclerView.getAdapter().notifyDataSetChanged();
                emptyView.setVisibility(dataList.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Posted by the add-game page after each add or remove, and when a package is removed. The
     * reload waits until the rows' own subscribers have dropped a removed package.
     */
    @Subscribe
    public void onGameListChanged(PackageUninstallEvent event) {
        if (recyclerView != null) {
            recyclerView.post(this::loadData);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.tv_add_game) {
            PageNavigator.openPage(getActivity(), 4169, null);
        }
    }
}
