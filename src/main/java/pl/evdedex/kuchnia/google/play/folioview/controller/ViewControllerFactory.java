/*
 * Builds the folio view's controllers. Article, article content and folio controllers come from
 * the caller's arguments alone. The back-stack manager and the HUD controller also receive
 * services injected into this single shared instance, so those two methods depend on injection
 * having completed after construction.
 */
package pl.evdedex.kuchnia.google.play.folioview.controller;

import android.app.Activity;
import android.content.Context;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.configuration.SettingsService;
import pl.evdedex.kuchnia.google.play.foliomodel.Dimension;
import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.model.Folio;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;

@Singleton
public class ViewControllerFactory {
    @Inject SignalFactory _signalFactory;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject SettingsService _settingsService;

    /**
     * The injection adapter calls this constructor and only sets the fields afterwards, so they
     * are still null here.
     */
    @Inject
    public ViewControllerFactory() { }

    public ArticleViewController createArticleController(Article articleModel, int position, Context context, int displayWidth, boolean isStatic, float deviceDensity, Dimension pagerElementDimension) {
        return new ArticleViewController(articleModel, position, context, displayWidth, isStatic, deviceDensity, pagerElementDimension);
    }

    public ArticleContentViewController createArticleContentController(Article articleModel, Context mContext, int worksheetPostionIndex, boolean isStatic, float displayDensity, Dimension pagerElementDimension) {
        return new ArticleContentViewController(articleModel, mContext, worksheetPostionIndex, isStatic, displayDensity, pagerElementDimension);
    }

    public FolioViewController createFolioController(Folio folio, Context context) {
        return new FolioViewController(folio, context);
    }

    public FolioBackStackManager createBackStackManager(Folio folio) {
        return new FolioBackStackManager(folio, _signalFactory, _folioViewUtils);
    }

    public HudViewController createHudViewController(Activity mainActivity, Folio folio) {
        HudViewController hudViewController = new HudViewController(mainActivity, _settingsService);
        // Returned already initialized with the folio, so callers make no separate init call.
        hudViewController.initWithFolio(folio);
        return hudViewController;
    }

}
