/*
 * Loads an already unpacked folio from its root folder. It reads the folio's own Folio.xml into a
 * descriptor, applies it, and marks the folio installed and viewable. It then starts one article
 * parse per article on the same executor, and finally sets the folio's scroll position when a
 * valid page number was given. The folio is set as this operation's owner.
 */
package pl.evdedex.kuchnia.google.play.library.operation;

import java.io.File;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.foliomodel.parser.FolioXmlReader;
import pl.evdedex.kuchnia.google.play.model.Folio;
import pl.evdedex.kuchnia.google.play.model.ScrollPosition;
import pl.evdedex.kuchnia.google.play.model.vo.FolioDescriptor;
import pl.evdedex.kuchnia.google.play.utils.factories.StreamFactory;

/**
 * Reads an unpacked folio from its folder: the folio's Folio.xml gives its articles, each of
 * which then reads its own Folio.xml; the folio is placed at the given article.
 */
public class FolioParse extends Operation<Void>
{
    @Inject FolioXmlReader _folioXmlReader;
    @Inject StreamFactory _streamFactory;
    @Inject OperationFactory _operationFactory;

    private final Folio _folio;
    private final int _pageNumber;

    public FolioParse(Folio folio, int pageNumber)
    {
        super(true);
        _folio = folio;
        _pageNumber = pageNumber;
    }

    @Override
    public void postConstruct()
    {
        super.postConstruct();
        setOwner(_folio);
    }

    @Override
    protected void doWork() throws Throwable
    {
        File root = _folio.getRoot();
        FolioDescriptor descriptor = _folioXmlReader.readFolioXml(
                _streamFactory.createFileInputStream(new File(root, "Folio.xml")), root);
        // The folio takes the descriptor's data before its articles are walked, so the loop below
        // and the page-range check both use the articles from this Folio.xml.
        _folio.updateWith(_key, descriptor);
        _folio.setInstalled(_key, true);
        _folio.setViewable(_key, true);
        for (pl.evdedex.kuchnia.google.play.model.Article article : _folio.getArticles())
        {
            // The folio's binding direction is passed to each article parse.
            _operationFactory.createArticleParse(article, _folio.isRightBinding()).start(_executor);
        }
        // Page 0 and out-of-range pages leave the scroll position alone; with 10 articles, pages 1
        // to 9 are applied and page 10 is not.
        if (_pageNumber > 0 && _pageNumber < _folio.getArticles().size())
        {
            _folio.setScrollPosition(new ScrollPosition(0, _pageNumber, _pageNumber, _pageNumber), this, true);
        }
    }
}
