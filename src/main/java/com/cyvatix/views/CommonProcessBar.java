/*
 * Wraps an inflated layout whose image background is a frame animation, and lets callers start or
 * stop that animation; nothing stops it automatically.
 */
package com.cyvatix.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyvatix.R;

/**
 * 这个processbar需要把这里面的anim 随时关闭
 */
public class CommonProcessBar extends RelativeLayout {

    private ImageView mWaitIconImg;
    private AnimationDrawable mWaitAnim;

    public CommonProcessBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(context);
    }

    public CommonProcessBar(Context context) {
        super(context);
        setupView(context);
    }

    /**
     * 初始化界面
     */
    private void setupView(Context context) {
        LayoutInflater mLayoutInflater = LayoutInflater.from(context);
        mLayoutInflater.inflate(R.layout.layout_common_process_bar, this);
        mWaitIconImg = (ImageView) findViewById(R.id.commmon_process_bar);
        // The cast only succeeds when the image's background is a frame animation.
        mWaitAnim = (AnimationDrawable) mWaitIconImg.getBackground();
    }

    public void stopView() {
        if (mWaitAnim != null) {
            if (mWaitAnim.isRunning()) {
                mWaitAnim.stop();
            }
        }
    }

    public void startView() {
        if (mWaitAnim != null) {
            // `start` on an animation that is already running does not rewind it, so stopping it
            // first makes it play again from the first frame.
            if (mWaitAnim.isRunning()) {
                mWaitAnim.stop();
            }
            mWaitAnim.start();
        }
    }
}
