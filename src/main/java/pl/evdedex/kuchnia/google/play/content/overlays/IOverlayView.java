/*
 * Content contract for a view showing an overlay, exposing its Overlay model and its Article.
 */
package pl.evdedex.kuchnia.google.play.content.overlays;

import pl.evdedex.kuchnia.google.play.content.IContent;
import pl.evdedex.kuchnia.google.play.foliomodel.Overlay;
import pl.evdedex.kuchnia.google.play.model.Article;

public interface IOverlayView extends IContent
{
    public Overlay getData();
    public Article getArticle();
}
