/*
 * Frames a single article. Only the one-argument addView is overridden, and it always gives the
 * child match-parent layout params, so a placeholder or the content swapped in fills the article's
 * bounds whatever params it brought.
 */
package pl.evdedex.kuchnia.google.play.folioview.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds one article on the reading screen: its placeholder while it is not ready, then its
 * content. The child fills the view.
 */
public class ArticleView extends FrameLayout {

    public ArticleView(Context context) {
        super(context);
    }

    @Override
    public void addView(View child) {
        super.addView(child, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
