package pl.evdedex.kuchnia.google.play.distribution;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.evdedex.kuchnia.google.play.foliomodel.SupportedOrientations;
import pl.evdedex.kuchnia.google.play.foliomodel.TargetDimension;
import pl.evdedex.kuchnia.google.play.model.DistributionState;
import pl.evdedex.kuchnia.google.play.model.vo.ArticleDescriptor;
import pl.evdedex.kuchnia.google.play.model.vo.DownloadPriority;
import pl.evdedex.kuchnia.google.play.model.vo.FolioDescriptor;
import pl.evdedex.kuchnia.google.play.model.vo.SectionDescriptor;
import pl.evdedex.kuchnia.google.play.utils.BaseXmlParser;
import pl.evdedex.kuchnia.google.play.utils.Version;

/**
 * Reads the distribution server's XML. A folio is a {@code <folio>} element whose children are
 * named after the FolioDescriptor fields; a manifest's folio also holds {@code <section>} and
 * {@code <article>} elements whose children are named after the SectionDescriptor and
 * ArticleDescriptor fields. Unknown elements are skipped.
 */
class DistributionXmlParser extends BaseXmlParser {

    /**
     * The {@code <folio>} elements below the document's root element.
     */
    static List<FolioDescriptor> parseFolios(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = createParser(in);
        parser.nextTag();
        List<FolioDescriptor> folios = new ArrayList<FolioDescriptor>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if ("folio".equals(parser.getName())) {
                folios.add(readFolio(parser));
            } else {
                skipTag(parser);
            }
        }
        return folios;
    }

    /**
     * The document's root element as one folio.
     */
    static FolioDescriptor parseFolio(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = createParser(in);
        parser.nextTag();
        return readFolio(parser);
    }

    private static FolioDescriptor readFolio(XmlPullParser parser) throws XmlPullParserException, IOException {
        FolioDescriptor folio = new FolioDescriptor();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if ("section".equals(name)) {
                folio.sectionDescriptors.add(readSection(parser));
            } else if ("article".equals(name)) {
                folio.articleDescriptors.add(readArticle(parser));
            } else {
                setFolioField(folio, name, readXmlText(parser));
            }
        }
        return folio;
    }

    private static void setFolioField(FolioDescriptor f, String name, String text) {
        if ("id".equals(name)) f.id = text;
        else if ("issueId".equals(name)) f.issueId = text;
        else if ("productId".equals(name)) f.productId = text;
        else if ("subpath".equals(name)) f.subpath = text;
        else if ("magazineTitle".equals(name)) f.magazineTitle = text;
        else if ("folioNumber".equals(name)) f.folioNumber = text;
        else if ("description".equals(name)) f.description = text;
        else if ("issueTitle".equals(name)) f.issueTitle = text;
        else if ("filter".equals(name)) f.filter = text;
        else if ("price".equals(name)) f.price = text;
        else if ("entitlementType".equals(name)) f.entitlementType = text;
        else if ("isFree".equals(name)) f.isFree = convertToBoolean(text);
        else if ("serverVersion".equals(name)) f.serverVersion = convertToInt(text, -1);
        else if ("date".equals(name)) f.date = toDate(text);
        else if ("coverDate".equals(name)) f.coverDate = toDate(text);
        else if ("lastUpdated".equals(name)) f.lastUpdated = toDate(text);
        else if ("targetDimensions".equals(name)) f.targetDimensions = TargetDimension.fromString(text);
        else if ("orientation".equals(name)) f.orientation = SupportedOrientations.fromString(text);
        else if ("isRightBinding".equals(name)) f.isRightBinding = convertToBoolean(text);
        else if ("formatVersion".equals(name)) f.formatVersion = Version.fromString(text);
        else if ("targetViewerVersion".equals(name)) f.targetViewerVersion = Version.fromString(text);
        else if ("landscapePreviewVersion".equals(name)) f.landscapePreviewVersion = convertToInt(text, -1);
        else if ("portraitPreviewVersion".equals(name)) f.portraitPreviewVersion = convertToInt(text, -1);
        else if ("downloadSize".equals(name)) f.downloadSize = convertToLong(text, -1);
        else if ("hasSections".equals(name)) f.hasSections = convertToBoolean(text);
        else if ("distributionState".equals(name)) f.distributionState = DistributionState.fromString(text);
    }

    private static SectionDescriptor readSection(XmlPullParser parser) throws XmlPullParserException, IOException {
        SectionDescriptor section = new SectionDescriptor();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            String text = readXmlTextNoFail(parser);
            if ("name".equals(name)) section.name = text;
            else if ("serverVersion".equals(name)) section.serverVersion = convertToInt(text, -1);
        }
        return section;
    }

    private static ArticleDescriptor readArticle(XmlPullParser parser) throws XmlPullParserException, IOException {
        ArticleDescriptor a = new ArticleDescriptor();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            String text = readXmlTextNoFail(parser);
            if ("id".equals(name)) a.id = text;
            else if ("serverId".equals(name)) a.serverId = text;
            else if ("serverVersion".equals(name)) a.serverVersion = convertToInt(text, -1);
            else if ("downloadSize".equals(name)) a.downloadSize = convertToLong(text, -1);
            else if ("uncompressedSize".equals(name)) a.uncompressedSize = convertToLong(text, -1);
            else if ("md5".equals(name)) a.md5 = text;
            else if ("section".equals(name)) a.section = text;
            else if ("downloadPriority".equals(name)) a.downloadPriority = DownloadPriority.fromString(text);
            else if ("index".equals(name)) a.index = convertToInt(text, -1);
            else if ("title".equals(name)) a.title = text;
            else if ("kicker".equals(name)) a.kicker = text;
            else if ("description".equals(name)) a.description = text;
            else if ("author".equals(name)) a.author = text;
            else if ("tocThumbnail".equals(name)) a.tocThumbnail = text;
            else if ("isAdvertisement".equals(name)) a.isAdvertisement = convertToBoolean(text);
            else if ("hideFromToc".equals(name)) a.hideFromToc = convertToBoolean(text);
        }
        return a;
    }

    private static Date toDate(String text) {
        try {
            return parseDateString(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
