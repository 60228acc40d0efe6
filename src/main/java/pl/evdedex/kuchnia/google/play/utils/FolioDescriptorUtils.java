/*
 * Answers questions about a folio descriptor: the orientations shared by all its articles, whether
 * the library holds a viewable folio with its id, and whether it names a downloadable stage. Only
 * isViewable reads the injected LibraryModel; the other two work from the descriptor alone.
 */
package pl.evdedex.kuchnia.google.play.utils;

import com.google.common.base.Strings;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.foliomodel.SupportedOrientations;
import pl.evdedex.kuchnia.google.play.library.model.LibraryModel;
import pl.evdedex.kuchnia.google.play.model.Folio;
import pl.evdedex.kuchnia.google.play.model.vo.ArticleDescriptor;
import pl.evdedex.kuchnia.google.play.model.vo.FolioDescriptor;

@Singleton
public class FolioDescriptorUtils {
    @Inject LibraryModel _libraryModel;

    @Inject
    public FolioDescriptorUtils() {}
    
    public SupportedOrientations evaluateSupportedOrientations(FolioDescriptor folioDescriptor) {
        // Stays null when the descriptor has no articles.
        SupportedOrientations result = null;

        if (!folioDescriptor.articleDescriptors.isEmpty()) {
            // Seeds with the first article, which the loop then meets again; articles with null
            // orientations are skipped.
            result = folioDescriptor.articleDescriptors.get(0).orientations;

            for (ArticleDescriptor articleDescriptor : folioDescriptor.articleDescriptors) {
                if (articleDescriptor.orientations != null) {
                    result = SupportedOrientations.lowestCommonSupportedOrientation(result, articleDescriptor.orientations);
                    // Once no orientation is shared the loop stops, leaving later articles
                    // unexamined.
                    if (result == SupportedOrientations.NONE) {
                        break;
                    }
                }
            }
        }

        return result;
    }
    
    public boolean isViewable(FolioDescriptor folioDescriptor) {
        // A folio missing from the library map counts as not viewable.
        Folio folio = _libraryModel.getFolios().get(folioDescriptor.id);
        return (null != folio) && folio.isViewable();
    }
    
    /**
     * Query whether the descriptor represents a downloadable stage
     *
     * @param folioDescriptor The folio descriptor being evaluated
     * @return True if the descriptor represents a downloadable stage, or false if not
     */
    public boolean isStage(FolioDescriptor folioDescriptor) {
        return !Strings.isNullOrEmpty(folioDescriptor.subpath);
    }
}
