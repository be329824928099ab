/*
 * Subclass of ViewPagerIndicator whose constructors always pass 3 as its third argument; the
 * one-argument form supplies null attributes.
 */
package com.android.zonekey.eclassroom.eclassroom.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 分享详情页（简介、笔记、评论）的指示条，规则同 ViewPagerIndicator，默认 3 个标签
 */
public class PagerIndicator extends ViewPagerIndicator {

    public PagerIndicator(Context context) {
        this(context, null);
    }

    public PagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs, 3);
    }
}
