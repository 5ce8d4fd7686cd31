/*
 * Shows a list of GameAreaBean entries in a FullGridView through an inner adapter that reads this
 * view's areaList. setData swaps in the caller's list and notifies the adapter, and a null or
 * empty list hides the whole grid container instead.
 */
package com.dortabex.center.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortabex.center.R;
import com.dortabex.center.bean.GameAreaBean;
import com.dortabex.center.common.view.ViewUtils;
import com.dortabex.center.utils.GlideUtils;

import java.util.ArrayList;
import java.util.List;

public class AreaItemView2 extends LinearLayout {
    public FullGridView gridView;
    private RelativeLayout gridLayout;
    public GameAreaAdapter adapter;
    /**
     * Starts empty, so the adapter reports 0 items until setData runs. setData replaces the
     * reference, so the adapter then reads the caller's list itself.
     */
    private List<GameAreaBean> areaList=new ArrayList<>();

    public AreaItemView2(Context context) {
        this(context, null, 0);
    }

    public AreaItemView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AreaItemView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();

    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.area_item2, this);
        gridView= (FullGridView) ViewUtils.findView(this, R.id.gridview);
        gridLayout =  (RelativeLayout) ViewUtils.findView(this, R.id.gridview_layout);
        // The adapter is created and attached once here; later data changes go only through
        // notifyDataSetChanged.
        adapter=new GameAreaAdapter();
        gridView.setAdapter(adapter);

    }

    /**
     * For null or empty input it only hides gridLayout; areaList and the adapter keep their
     * previous contents.
     */
    public void setData(List<GameAreaBean> dataList){
        if(dataList==null||dataList.size()<1) {
            gridLayout.setVisibility(View.GONE);
            return;
        }
        gridLayout.setVisibility(View.VISIBLE);
        areaList=dataList;
        adapter.notifyDataSetChanged();
    }

    private void loadImage(ImageView keyImage, String typeid) {
        // Rounded to radius 15, with the app logo as the placeholder.
        GlideUtils.loadRoundedImage(keyImage, typeid, 15, R.mipmap.logo_dortabex);
    }

    /**
     * An inner, non-static class, so it can read areaList and call getContext and loadImage on the
     * enclosing view.
     */
    public class GameAreaAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return areaList.size();
        }

        @Override
        public Object getItem(int position) {
            return areaList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports the id 0.
            return 0;
        }

        /**
         * A row is inflated only when no recycled view is given; recycled rows reuse the
         * ViewHolder stored in their tag, and the name and icon are reset on every call.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder=null;
            if(convertView==null){
                convertView= LayoutInflater.from(getContext()).inflate(R.layout.game_area_item,parent,false);
                holder=new ViewHolder();
                holder.nameText= (TextView) convertView.findViewById(R.id.game_area_tv);
                holder.iconImage= (ImageView) convertView.findViewById(R.id.game_area_img);
                convertView.setTag(holder);
            }else{
                holder= (ViewHolder) convertView.getTag();
            }
            holder.nameText.setText(areaList.get(position).getKeyname());
            loadImage(holder.iconImage,areaList.get(position).getTypephoto());
            return convertView;
        }

        private class ViewHolder{
            private TextView nameText;
            private ImageView iconImage;
        }
    }

}
