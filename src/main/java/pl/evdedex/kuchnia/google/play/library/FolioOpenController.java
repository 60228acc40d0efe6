/*
 * Decides whether a folio may be opened automatically, and opens folios by launching FolioActivity
 * from whichever activity is current. The auto-open setting is read from SettingsService once and
 * then cached for the life of the singleton. A folio can be opened either by its id or by its
 * directory.
 */
package pl.evdedex.kuchnia.google.play.library;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.configuration.SettingsService;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.folioview.FolioActivity;
import pl.evdedex.kuchnia.google.play.model.Folio;

/**
 * Handles opening folios, including after automatic download
 *
 */
@Singleton
public class FolioOpenController {
  @Inject SettingsService _settingsService;

  /**
   * null means the setting has not been read yet. After the first canAutoOpenFolio call it is
   * always true or false.
   */
  private Boolean _autoOpenConfig = null;

  @Inject
  public FolioOpenController()
  {
  }

  public boolean canAutoOpenFolio(Folio autoOpenFolio) {
    // The setting is read lazily, so later changes to it are not seen by this instance.
    if(_autoOpenConfig == null)
    {
      _autoOpenConfig = _settingsService.getBoolean("AutoOpenFolioAfterDownload");
      // A missing setting counts as disabled.
      if(_autoOpenConfig == null)
      {
        _autoOpenConfig = false;
      }
    }

    boolean canOpenWithConfig = (boolean) _autoOpenConfig;
    // Both the setting and the folio's own viewable state must allow it.
    return canOpenWithConfig && autoOpenFolio.isViewable();
  }

  /**
   * Does nothing except log an error when no activity is current.
   */
  public void openFolio(Folio autoOpenFolio) {
    Activity currentActivity = MainApplication.getCurrentActivity();
    if(currentActivity != null){
      // open new activity
      Intent intent = new Intent(currentActivity, FolioActivity.class);
      intent.putExtra("folioId", autoOpenFolio.getId());
      // If FolioActivity is already in the task, it is brought to the front instead of a second
      // instance being started.
      intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      currentActivity.startActivity(intent);
    }
    else{
      DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
    }
  }

  public void openFolio(File folioDir) {
    Activity currentActivity = MainApplication.getCurrentActivity();
    if(currentActivity != null){
      // open new activity
      Intent intent = new Intent(currentActivity, FolioActivity.class);
      // The directory is passed as a file URI under a different extra key than the id-based
      // overload, so FolioActivity must handle either key.
      intent.putExtra("folio_dir", Uri.fromFile(folioDir));
      intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      currentActivity.startActivity(intent);
    }
    else{
      DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
    }
  }
}
