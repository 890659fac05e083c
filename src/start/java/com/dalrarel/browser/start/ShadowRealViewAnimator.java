package com.dalrarel.browser.start;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part: Robolectric's own ViewAnimator shadow keeps the shown child in a field of its
 * own, which removeViewAt does not move, so after a tab before the shown one is closed the flipper
 * would report a child that is gone. This shadow leaves ViewAnimator as Android has it.
 */
@Implements(ViewAnimator.class)
public class ShadowRealViewAnimator extends ShadowViewGroup {
}
