package com.dalrarel.browser.start;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The host's part of the web engine that Robolectric's web view lacks: a web view takes the size and
 * place its parent gives it, takes the focus, and finds text in the page (pageText, the text of the
 * page shown).
 */
@Implements(WebView.class)
public class ShadowEngineWebView extends ShadowWebView {
    /**
     * Static: it is shared by every web view and stays between tests until it is set again.
     */
    public static String pageText = "";

    @RealObject
    private WebView realWebView;

    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Exact and at-most specs give their own size and unspecified gives 0, so a web view fills
        // what its parent allows.
        ReflectionHelpers.callInstanceMethod(View.class, realWebView, "setMeasuredDimension",
                ClassParameter.from(int.class, View.getDefaultSize(0, widthMeasureSpec)),
                ClassParameter.from(int.class, View.getDefaultSize(0, heightMeasureSpec)));
    }

    /** WebView leaves its frame to the engine; it is the frame its parent gives it. */
    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // @Direct calls View's own setFrame, not this shadow, so the call does not come back here.
        return reflector(ViewReflector.class, realWebView).setFrame(left, top, right, bottom);
    }

    /** WebView leaves taking the focus to the engine; it takes it as a view group does. */
    @Implementation
    protected boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // ViewGroup's requestFocus focuses the view or a child, as its descendant focusability
        // decides.
        return reflector(ViewGroupReflector.class, realWebView).requestFocus(direction, previouslyFocusedRect);
    }

    @ForType(View.class)
    interface ViewReflector {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    @ForType(ViewGroup.class)
    interface ViewGroupReflector {
        @Direct
        boolean requestFocus(int direction, Rect previouslyFocusedRect);
    }

    @Implementation
    protected int findAll(String find) {
        int count = 0;
        // Overlapping matches count, so "aa" in "aaa" gives 2. An empty find gives 0.
        for (int at = pageText.indexOf(find); at >= 0 && !find.isEmpty(); at = pageText.indexOf(find, at + 1)) {
            count++;
        }
        return count;
    }
}
