package pl.evdedex.kuchnia.google.play.utils;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;

@Singleton
public class AssetUtils
{
    private Context _context;
    
    
    /**
     * Constructor
     * 
     * @param context Android context
     */
    @Inject
    public AssetUtils(Context context)
    {
        _context = context;
    }

    /**
     * Check if asset folder contains the HTML library.
     * @return true if there is library/index.html - otherwise false
     */
    public boolean isHtmlLibraryAvailable() {
        boolean result = false;
        
        try {
            // list() is given a path relative to the asset root; a missing folder gives an empty
            // array.
            String[] assets = _context.getAssets().list("library");
            if (Arrays.asList(assets).contains("index.html")) {
                result = true;
            }
        }
        catch (IOException ex) {
            // On an I/O failure the library is reported as absent.
            DpsLog.e(DpsLogCategory.WEBVIEW, "Unable to evaluate existence of HTML library.");
        }
        
        return result;
    }

    /**
     * Check if asset folder contains EntitlementBanner.
     * 
     * @return true if there is index.html - otherwise false
     */
    public boolean evaluateBannerAvailability()
    {
        boolean result = false;
        
        try {
            String[] assets = _context.getAssets().list("banner");
            
            // Only a file directly in the banner folder counts, not one in a subfolder.
            for (String asset: assets) {
                if ("index.html".equals(asset)) {
                    result = true;
                    break;
                }
            }
        }
        catch (IOException ex) {
            // On failure the banner is treated as absent.
            DpsLog.e(DpsLogCategory.WEBVIEW, "Unable to evaluate existence of EntitlementBanner. No Banner will be shown.");
        }
        
        return result;
    }


}
