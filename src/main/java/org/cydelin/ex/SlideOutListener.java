/*
 * Chains a slide-in after a slide-out. When the outgoing animation ends, it swaps which of two
 * views is visible and slides the shown view down from the top. It then sets the all-day icon row
 * and tells the owning ExView which panel is now showing.
 */
package org.cydelin.ex;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import org.cydelin.cnote.R;

/**
 * After the slide-out ends, slides the shown view in from the top.
 */
class SlideOutListener implements Animation.AnimationListener {

  final View showView;
  final View hideView;
  final boolean showAllDayIcons;
  final ExView exView;

  SlideOutListener(final ExView exView, final View showView, final View hideView, final boolean showAllDayIcons) {
    this.exView = exView;
    this.showView = showView;
    this.hideView = hideView;
    this.showAllDayIcons = showAllDayIcons;
  }

  @Override
  public void onAnimationStart(Animation animation) {
  }

  @Override
  public void onAnimationEnd(Animation animation) {
    Animation slideIn = AnimationUtils.loadAnimation(exView.mActivity, R.anim.slide_in_top);
    // The slide-in runs for the platform short animation time, with fillAfter off so the view
    // keeps no transformed state after it ends.
    int duration = exView.mActivity.getResources().getInteger(android.R.integer.config_shortAnimTime);
    slideIn.setDuration(duration);
    slideIn.setFillAfter(false);
    slideIn.setAnimationListener(new Animation.AnimationListener() {

      @Override
      public void onAnimationStart(Animation animation) {
        showView.setVisibility(View.VISIBLE);
        hideView.setVisibility(View.GONE);
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        // Runs only once the slide-in finishes, so the icon row and ExView update after the view
        // has settled.
        exView.mShowTimeAllDayIconsView.setVisibility(showAllDayIcons ? View.VISIBLE : View.GONE);
        exView.onShowTimePanel(showView);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });
    // The view is made visible before starting so that the slide-in is drawn.
    showView.setVisibility(View.VISIBLE);
    showView.startAnimation(slideIn);
  }

  @Override
  public void onAnimationRepeat(Animation animation) {
  }
}
