/*
 * Stand-in for com.ToxicBakery.viewpager.transforms.DefaultTransformer (view-pager-transforms):
 * the served class implements the old support-library ViewPager.PageTransformer, while the code
 * sets it on an androidx ViewPager. This one gives the plain slide for androidx.
 */
package com.ToxicBakery.viewpager.transforms;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * The default slide: the pager moves the pages itself, so each page is only reset to its plain
 * state (no rotation, scale or offset, fully opaque).
 */
public class DefaultTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        page.setRotationX(0);
        page.setRotationY(0);
        page.setRotation(0);
        page.setScaleX(1);
        page.setScaleY(1);
        page.setPivotX(0);
        page.setPivotY(0);
        page.setTranslationX(0);
        page.setTranslationY(0);
        page.setAlpha(1);
    }
}
