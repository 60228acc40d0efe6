/*
 * Builds a folio descriptor by hand with two sections and three articles, and turns it into a
 * Folio through FolioFactory. It persists the folio, its sections and its parts with separate
 * calls, then clears the model object cache. It reloads the folio by local storage id and checks
 * that fields, sections, article order and section links come back from the database. No servers
 * are involved.
 */
package pl.evdedex.kuchnia.google.play.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.model.vo.ArticleDescriptor;
import pl.evdedex.kuchnia.google.play.model.vo.FolioDescriptor;
import pl.evdedex.kuchnia.google.play.model.vo.SectionDescriptor;
import pl.evdedex.kuchnia.google.play.persistence.ModelObjectCache;
import pl.evdedex.kuchnia.google.play.utils.Version;

/**
 * A folio with its sections and articles is stored and read back from the database with the
 * same content.
 */
@RunWith(RobolectricTestRunner.class)
public class FolioPersistenceTest {

    @Test
    public void folioWithSectionsAndArticlesSurvivesARoundTrip() throws Exception {
        FolioDescriptor descriptor = new FolioDescriptor();
        descriptor.id = "f1";
        descriptor.magazineTitle = "Kuchnia";
        descriptor.isFree = true;
        descriptor.serverVersion = 3;
        // A non-default format version, so a reload that ignores the stored value would fail the
        // equality check.
        descriptor.formatVersion = new Version(1, 7);
        for (String name : new String[] { "main", "extra" }) {
            SectionDescriptor section = new SectionDescriptor();
            section.name = name;
            section.serverVersion = 3;
            descriptor.sectionDescriptors.add(section);
        }
        for (int i = 0; i < 3; i++) {
            ArticleDescriptor article = new ArticleDescriptor();
            // Indices run opposite to ids: a0 gets index 2, a1 index 1 and a2 index 0; a0 goes to
            // extra and the others to main.
            article.id = "a" + i;
            article.index = 2 - i;
            article.title = "Article " + i;
            article.section = i == 0 ? "extra" : "main";
            article.serverVersion = 3;
            descriptor.articleDescriptors.add(article);
        }
        FolioFactory factory = new FolioFactory();
        // The factory's applicationGraph is set by hand, since nothing fills it in this test.
        factory.applicationGraph = MainApplication.getApplication().getApplicationGraph();
        Folio folio = factory.createFolio(descriptor);
        // The test persists the folio, every section and every part before reloading.
        folio.persist();
        for (Section section : folio.getSections().values()) {
            section.persist();
        }
        for (FolioPart<?> part : folio.getPartsMap().values()) {
            part.persist();
        }

        ((ModelObjectCache) Folio.getDao().getObjectCache()).clearAll();
        // Clearing the cache forces this query to build new objects from the stored rows;
        // assertNotSame below checks that.
        Folio loaded = Folio.getDao().queryForId(folio.getLocalStorageId());

        assertNotSame(folio, loaded);
        assertEquals("Kuchnia", loaded.getMagazineTitle());
        assertEquals(3, loaded.getCurrentServerVersion());
        assertEquals(new Version(1, 7), loaded.getFormatVersion());
        // Sorting the keys makes the check independent of the map's order.
        assertEquals("[extra, main]", new java.util.TreeSet<String>(loaded.getSections().keySet()).toString());
        assertEquals(3, loaded.getArticles().size());
        // Articles come back ordered by index, so a2 (index 0) is first and a0 (index 2) is last.
        assertEquals("a2", loaded.getArticles().get(0).getId());
        Article first = loaded.getArticles().get(2);
        assertEquals("Article 0", first.getTitle());
        // assertSame shows that the reloaded article links to the very section object held in the
        // folio's section map.
        assertSame(loaded.getSections().get("extra"), first.getSection());
        // a1 was placed in main, so main's parts map must hold it after the reload.
        assertTrue(loaded.getSections().get("main").getPartsMap().containsKey("a1"));
    }
}
