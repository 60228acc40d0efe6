/*
 * Generates an OrmLite configuration file named ormlite_config.txt when run on its own through
 * main. OrmLiteConfigUtil reads the persistence annotations of every class in CLASSES and writes
 * one table configuration per class.
 */
import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import pl.evdedex.kuchnia.google.play.library.operation.FolioArchive;
import pl.evdedex.kuchnia.google.play.library.operation.FolioDownload;
import pl.evdedex.kuchnia.google.play.library.operation.FolioUpdate;
import pl.evdedex.kuchnia.google.play.library.operation.SectionDownload;
import pl.evdedex.kuchnia.google.play.library.operation.SectionUpdate;
import pl.evdedex.kuchnia.google.play.library.preview.FolioPreviewRecord;
import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.model.Folio;
import pl.evdedex.kuchnia.google.play.model.OtherFolioPart;
import pl.evdedex.kuchnia.google.play.model.Section;
import pl.evdedex.kuchnia.google.play.model.Subscription;

public class ViewerDatabaseConfigUtil extends OrmLiteConfigUtil {
    /**
     * A persisted class left out of this array gets no entry in the generated file, so add new
     * tables here and rerun main.
     */
    private static final Class<?>[] CLASSES = new Class<?>[] { FolioPreviewRecord.class, Folio.class, Article.class, Section.class, OtherFolioPart.class,
            SectionDownload.class, FolioDownload.class, FolioUpdate.class, FolioArchive.class, SectionUpdate.class, Subscription.class };

    public static void main(String[] args) throws Exception {
        writeConfigFile("ormlite_config.txt", CLASSES);
    }
}
