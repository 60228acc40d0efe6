/*
 * Creates the reader's views: ScrollView2D and FolioDrawerLayout are inflated from layout
 * resources, and ArticleView is built directly. For the drawer layout it also links the
 * table-of-contents list inside it back to that drawer before returning it.
 */
package pl.evdedex.kuchnia.google.play.utils.factories;

import android.content.Context;
import android.view.LayoutInflater;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.R;
import pl.evdedex.kuchnia.google.play.folioview.toc.TocListView;
import pl.evdedex.kuchnia.google.play.folioview.view.ArticleView;
import pl.evdedex.kuchnia.google.play.folioview.view.FolioDrawerLayout;
import pl.evdedex.kuchnia.google.play.folioview.view.ScrollView2D;

@Singleton
public class ViewFactory {
	
	@Inject
	public ViewFactory() {
		
	}
	
	public ScrollView2D createScrollView(Context context)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a null parent, inflate returns the layout's root view, so the cast needs that root
		// to be a ScrollView2D or it throws ClassCastException.
		ScrollView2D view2d = (ScrollView2D) inflater.inflate(R.layout.interactive_2d_view, null);
		return view2d;
	}
	
	public ArticleView createArticleView(Context context)
	{
		return new ArticleView(context);
	}
	
	public FolioDrawerLayout createFolioView(Context context)
	{
		   LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		   // As above, the root of folio_drawer_layout must be a FolioDrawerLayout for this cast
		   // to succeed.
		   FolioDrawerLayout folioDrawerLayout = (FolioDrawerLayout) inflater.inflate(R.layout.folio_drawer_layout, null);
		   
		   // The table of contents needs a reference to the drawer that contains it.
		   TocListView tocListView = (TocListView) folioDrawerLayout.findViewById(R.id.tocListView);
		   // findViewById returns null when the inflated tree has no view with this id, and this
		   // call would then throw NullPointerException.
		   tocListView.setDrawerLayout(folioDrawerLayout);
		   return folioDrawerLayout;
	}

}
