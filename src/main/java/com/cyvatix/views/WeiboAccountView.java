/*
 * Row view for one linked weibo account, showing its icon, type name and status from a
 * WeiboAccountModel; updateStatus later rewrites the same three fields.
 */
package com.cyvatix.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvatix.R;
import com.cyvatix.models.db.WeiboAccountModel;

public class WeiboAccountView extends LinearLayout {
    private View mView;
    private ImageView mAccounImageView;
    private TextView mAccountTextView;
    private TextView mWeiboTextView;
    public WeiboAccountView(Context context, WeiboAccountModel weiboAccountModel) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        mView = inflater.inflate(R.layout.weibo_account_view, null);
        // Full width, with height following the content.
        mView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mAccounImageView = (ImageView)mView.findViewById(R.id.item_icon);
        mAccountTextView = (TextView)mView.findViewById(R.id.item_name);
        mWeiboTextView = (TextView)mView.findViewById(R.id.item_account_name);
        // A null model leaves the inflated layout's own icon and texts in place.
        if (weiboAccountModel != null) {
            initAccountView(weiboAccountModel.getIconResId(), weiboAccountModel.getWeiboTypeName(), 
                    weiboAccountModel.getWeiboStatus());
        }
        addView(mView);
    }
    
    /**
     * Shared by the constructor and updateStatus; the icon is given as a resource id.
     */
    private void initAccountView(int iconResId, String weiboTypeName, String weiboStatus) {
        mAccounImageView.setImageResource(iconResId);
        mAccountTextView.setText(weiboTypeName);
        mWeiboTextView.setText(weiboStatus);
    }
    
    /**
     * Unlike the constructor, this has no null check, so the model must not be null.
     */
    public void updateStatus(WeiboAccountModel weiboAccountModel) {
        initAccountView(weiboAccountModel.getIconResId(), weiboAccountModel.getWeiboTypeName(), 
                weiboAccountModel.getWeiboStatus());
    }

}
