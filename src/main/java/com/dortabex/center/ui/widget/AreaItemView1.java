/*
 * Shows up to four key slots, each an image and a name, filled from the first four GameAreaBean
 * entries. Slots past the list's size are hidden, and clicks on the four images are routed to this
 * view's onClick.
 */
package com.dortabex.center.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortabex.center.R;
import com.dortabex.center.bean.GameAreaBean;
import com.dortabex.center.common.view.ViewUtils;
import com.dortabex.center.utils.GlideUtils;

import java.util.List;

public class AreaItemView1 extends LinearLayout implements View.OnClickListener {
    public ImageView keyImage1;
    public ImageView keyImage2;
    public ImageView keyImage3;
    public ImageView keyImage4;
    public TextView keyText1;
    public TextView keyText2;
    public TextView keyText3;
    public TextView keyText4;


    public AreaItemView1(Context context) {
        this(context, null, 0);
    }

    public AreaItemView1(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AreaItemView1(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.area_item1, this);
        // The four images get this view as their click listener, while the four texts are only
        // looked up.
        keyImage1 = (ImageView) ViewUtils.findViewAndBindClick(this, R.id.key_img_1, this);
        keyImage2 = (ImageView) ViewUtils.findViewAndBindClick(this, R.id.key_img_2, this);
        keyImage3 = (ImageView) ViewUtils.findViewAndBindClick(this, R.id.key_img_3, this);
        keyImage4 = (ImageView) ViewUtils.findViewAndBindClick(this, R.id.key_img_4, this);
        keyText1 = (TextView) ViewUtils.findView(this, R.id.key_tv_1);
        keyText2 = (TextView) ViewUtils.findView(this, R.id.key_tv_2);
        keyText3 = (TextView) ViewUtils.findView(this, R.id.key_tv_3);
        keyText4 = (TextView) ViewUtils.findView(this, R.id.key_tv_4);
    }

    /**
     * A null list returns without changing anything. An empty list skips slot 1, so it keeps its
     * old content, and slots 2–4 are hidden. Example: with 3 entries, slots 1–3 are filled and
     * shown, and the size > 3 check hides slot 4. Slot 1 is never hidden by this method. The later
     * else blocks hide again slots that an earlier else already hid, which keeps each check
     * complete on its own.
     */
    public void setData(List<GameAreaBean> dataList){
        if(dataList==null)return;

        if(dataList!=null&&dataList.size()>0){
            GlideUtils.loadRoundedImage(keyImage1, dataList.get(0).getTypephoto(), 15, R.mipmap.area_de1);
            keyText1.setText(dataList.get(0).getKeyname());
        }
        if(dataList!=null&&dataList.size()>1){
            // Slot 2 is loaded once through loadImage with the category_default placeholder, then
            // again with area_de2; the second request is the last one issued for that view.
            loadImage(keyImage2,dataList.get(1).getTypephoto());
            GlideUtils.loadRoundedImage(keyImage2, dataList.get(1).getTypephoto(), 15, R.mipmap.area_de2);
            keyText2.setText(dataList.get(1).getKeyname());
            keyImage2.setVisibility(VISIBLE);
            keyText2.setVisibility(VISIBLE);
        }else{
            keyImage2.setVisibility(GONE);
            keyImage3.setVisibility(GONE);
            keyImage4.setVisibility(GONE);
            keyText2.setVisibility(GONE);
            keyText3.setVisibility(GONE);
            keyText4.setVisibility(GONE);
        }

        if(dataList!=null&&dataList.size()>2){
            loadImage(keyImage3,dataList.get(2).getTypephoto());
            GlideUtils.loadRoundedImage(keyImage3, dataList.get(2).getTypephoto(), 15, R.mipmap.area_de3);
            keyText3.setText(dataList.get(2).getKeyname());
            keyImage3.setVisibility(VISIBLE);
            keyText3.setVisibility(VISIBLE);
        }else{
            keyImage3.setVisibility(GONE);
            keyImage4.setVisibility(GONE);
            keyText3.setVisibility(GONE);
            keyText4.setVisibility(GONE);
        }

        if(dataList!=null&&dataList.size()>3){
            loadImage(keyImage4,dataList.get(3).getTypephoto());
            // Slot 4 reuses the area_de3 placeholder from slot 3.
            GlideUtils.loadRoundedImage(keyImage4, dataList.get(3).getTypephoto(), 15, R.mipmap.area_de3);
            keyText4.setText(dataList.get(3).getKeyname());
            keyImage4.setVisibility(VISIBLE);
            keyText4.setVisibility(VISIBLE);
        }else{
            keyImage4.setVisibility(GONE);
            keyText4.setVisibility(GONE);
        }
    }

    /**
     * Loads the photo URL from getTypephoto with a corner radius of 15 and category_default as the
     * placeholder.
     */
    private void loadImage(ImageView keyImage, String typeid) {
        GlideUtils.loadRoundedImage(keyImage, typeid, 15, R.mipmap.category_default);
    }

    @Override
    public void onClick(View v) {
    }

}
