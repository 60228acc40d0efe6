/*
 * An Operation that reads an article's Folio.xml from the article's root folder and parses it into
 * an ArticleDescriptor. The binding side is passed to the parser as a flag. The result is applied
 * to the article through updateWith with the operation's inherited _key. When the file is missing
 * or parsing fails, it sends an analytics event, writes a log line and rethrows the same
 * exception. The injected fields must be filled by the members adapter before doWork runs.
 */
package pl.evdedex.kuchnia.google.play.library.operation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URISyntaxException;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.foliomodel.parser.FolioReaderException;
import pl.evdedex.kuchnia.google.play.foliomodel.parser.FolioXmlReader;
import pl.evdedex.kuchnia.google.play.logging.LoggingService;
import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.model.vo.ArticleDescriptor;
import pl.evdedex.kuchnia.google.play.persistence.PersistenceManager;
import pl.evdedex.kuchnia.google.play.utils.FileUtils;
import pl.evdedex.kuchnia.google.play.utils.factories.StreamFactory;

public class ArticleParse extends Operation<Void>
{
    @Inject
    FileUtils _fileUtils;

    @Inject
    FolioXmlReader _folioXmlReader;

    @Inject
    LoggingService _loggingService;

    @Inject
    PersistenceManager _persistenceManager;

    @Inject
    StreamFactory _streamFactory;

    /**
     * Passed unchanged to readArticleFolioXml and set only by the constructor.
     */
    boolean _isRightBinding = false;

    public ArticleParse(Article article, boolean isRightBinding)
    {
        super(true);
        _article = article;
        _isRightBinding = isRightBinding;
        setOwner(article);
    }

    @Override
    public void doWork() throws FileNotFoundException, URISyntaxException, FolioReaderException, Throwable
    {
        InputStream articleFolioXmlInputStream = null;

        try
        {
            // Only FileNotFoundException and FolioReaderException are logged below. Any other
            // exception, for example from getRoot or updateWith, propagates with no log entry.
            File articleRoot = _article.getRoot();

            // The manifest path is the root's absolute path plus a separator plus "Folio.xml", and
            // the name's case matters on case-sensitive file systems.
            File articleManifestPath = _fileUtils.createFile(articleRoot.getAbsolutePath() + File.separatorChar + "Folio.xml");
            articleFolioXmlInputStream = _streamFactory.createFileInputStream(articleManifestPath);
            ArticleDescriptor articleDescriptor = _folioXmlReader.readArticleFolioXml(articleFolioXmlInputStream, articleRoot, _isRightBinding);

            // Runs only if parsing succeeded, so a failure leaves the article unchanged.
            _article.updateWith(_key, articleDescriptor);
        }
        catch (FileNotFoundException e)
        {
            // Reports a missing-data viewer error tied to the folio id and the article id.
            _loggingService.createLogBuilder()
                    .setIssueId(_article.getFolio().getId())
                    .setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.MISSING_DATA)
                    .setArticleId(_article.getId())
                    .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_LOAD_ARTICLE)
                    .send();
            DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Article manifest was not found %s", new Object[] {null});
            // Rethrowing keeps the original exception for the Operation machinery to record.
            throw e;
        }
        catch (FolioReaderException e)
        {
            // Same report as above, but the error type is XML_PARSE.
            _loggingService.createLogBuilder()
                    .setIssueId(_article.getFolio().getId())
                    .setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.XML_PARSE)
                    .setArticleId(_article.getId())
                    .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_LOAD_ARTICLE)
                    .send();
            DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Exception thrown while reading folio.");
            throw e;
        }
    }

    /**
     * Set once in the constructor and read only by doWork.
     */
    private Article _article;
}
