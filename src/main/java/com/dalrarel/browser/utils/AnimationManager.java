package com.dalrarel.browser.utils;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * The slides of the toolbars and of the tab flipper, each moving its view by its own size. Every
 * call gives a new animation, so two views never share one.
 */
public class AnimationManager {

	private static final int DURATION = 300;

	private static AnimationManager mInstance;

	public static AnimationManager getInstance() {
		// Created on first use. The instance holds no state.
		if (mInstance == null) {
			mInstance = new AnimationManager();
		}
		return mInstance;
	}

	private Animation slide(float fromX, float toX, float fromY, float toY) {
		// RELATIVE_TO_SELF values are fractions of the view's own size: -1 is one full height or
		// width up or left, and 1 is down or right.
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
				Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
		animation.setDuration(DURATION);
		return animation;
	}

	public Animation getTopBarShowAnimation() {
		// Starts one full height above its place and slides down into it.
		return slide(0, 0, -1, 0);
	}

	public Animation getTopBarHideAnimation() {
		return slide(0, 0, 0, -1);
	}

	public Animation getBottomBarShowAnimation() {
		return slide(0, 0, 1, 0);
	}

	public Animation getBottomBarHideAnimation() {
		return slide(0, 0, 0, 1);
	}

	public Animation getInFromRightAnimation() {
		return slide(1, 0, 0, 0);
	}

	public Animation getOutToLeftAnimation() {
		return slide(0, -1, 0, 0);
	}

	public Animation getInFromLeftAnimation() {
		return slide(-1, 0, 0, 0);
	}

	public Animation getOutToRightAnimation() {
		return slide(0, 1, 0, 0);
	}
}
