package pl.evdedex.kuchnia.google.play.foliomodel.parser;

import android.graphics.Rect;
import android.net.Uri;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.foliomodel.AudioOverlay;
import pl.evdedex.kuchnia.google.play.foliomodel.BaseOverlayAction;
import pl.evdedex.kuchnia.google.play.foliomodel.BindableOverlay;
import pl.evdedex.kuchnia.google.play.foliomodel.ButtonOverlay;
import pl.evdedex.kuchnia.google.play.foliomodel.ChangeStateOverlayAction;
import pl.evdedex.kuchnia.google.play.foliomodel.Dimension;
import pl.evdedex.kuchnia.google.play.foliomodel.HtmlAsset;
import pl.evdedex.kuchnia.google.play.foliomodel.HyperlinkOverlay;
import pl.evdedex.kuchnia.google.play.foliomodel.ImageOverlay;
import pl.evdedex.kuchnia.google.play.foliomodel.ImagePanOverlay;
import pl.evdedex.kuchnia.google.play.foliomodel.ImageSequenceOverlay;
import pl.evdedex.kuchnia.google.play.foliomodel.LayoutType;
import pl.evdedex.kuchnia.google.play.foliomodel.MatchOverlayBinding;
import pl.evdedex.kuchnia.google.play.foliomodel.MultiStateOverlay;
import pl.evdedex.kuchnia.google.play.foliomodel.NextStateOverlayAction;
import pl.evdedex.kuchnia.google.play.foliomodel.OnEventOverlayBinding;
import pl.evdedex.kuchnia.google.play.foliomodel.OpenLinkAction;
import pl.evdedex.kuchnia.google.play.foliomodel.Overlay;
import pl.evdedex.kuchnia.google.play.foliomodel.OverlayAction;
import pl.evdedex.kuchnia.google.play.foliomodel.OverlayActionGroup;
import pl.evdedex.kuchnia.google.play.foliomodel.PdfAsset;
import pl.evdedex.kuchnia.google.play.foliomodel.PlaySlideshowOverlayAction;
import pl.evdedex.kuchnia.google.play.foliomodel.RasterAsset;
import pl.evdedex.kuchnia.google.play.foliomodel.ResetOverlayAction;
import pl.evdedex.kuchnia.google.play.foliomodel.ScrollableFrameOverlay;
import pl.evdedex.kuchnia.google.play.foliomodel.SleepOverlayAction;
import pl.evdedex.kuchnia.google.play.foliomodel.SupportedOrientations;
import pl.evdedex.kuchnia.google.play.foliomodel.TargetDimension;
import pl.evdedex.kuchnia.google.play.foliomodel.VideoOverlay;
import pl.evdedex.kuchnia.google.play.foliomodel.WebviewOverlay;
import pl.evdedex.kuchnia.google.play.foliomodel.Tile;
import pl.evdedex.kuchnia.google.play.model.vo.ArticleDescriptor;
import pl.evdedex.kuchnia.google.play.model.vo.FolioDescriptor;
import pl.evdedex.kuchnia.google.play.utils.BaseXmlParser;
import pl.evdedex.kuchnia.google.play.utils.Version;

/**
 * Reads a folio's or an article's Folio.xml. The root {@code <folio>} carries the format version
 * ({@code version}), {@code targetViewerVersion}, {@code orientation}, {@code bindingDirection}
 * (left or right) and {@code targetDimensions} ("WxH"). Its {@code <contentStacks>} hold one
 * {@code <contentStack>} per article, with the article's metadata as attributes ({@code id,
 * title, kicker, author, description, section, layout, smoothScrolling, tocThumbnail,
 * isAdvertisement, hideFromToc, alwaysDisplayOverlays, enableZooming, isTrustedContent}) and, in an
 * article's own Folio.xml, a {@code <content>} with {@code <asset landscape="..">} elements whose
 * {@code <assetRendition role="content|thumbnail|scrubber" type="raster|pdf|web" source=".."
 * width=".." height="..">} give the pages, and its {@code <overlay>}s the page's overlays (see
 * readOverlay); a PDF page needs a thumbnail. Sources are relative to the folder of
 * the Folio.xml.
 */
@Singleton
public class FolioXmlReader extends BaseXmlParser {

    @Inject
    public FolioXmlReader() {
    }

    /**
     * The article's metadata and pages, from its own Folio.xml in articleRoot.
     */
    public ArticleDescriptor readArticleFolioXml(InputStream in, File articleRoot, boolean isRightBinding) throws FolioReaderException {
        try {
            XmlPullParser parser = createParser(in);
            parser.nextTag();
            ContentStack folio = readFolioAttributes(parser);
            List<ContentStack> stacks = readContentStacks(parser, articleRoot);
            if (stacks.isEmpty()) {
                throw new FolioReaderException("No contentStack in " + articleRoot);
            }
            ContentStack stack = stacks.get(0);
            ArticleDescriptor article = toArticleDescriptor(stack, folio, articleRoot);
            article.portraitTiles = buildTiles(stack.portraitAssets, stack.layout, isRightBinding);
            article.landscapeTiles = buildTiles(stack.landscapeAssets, stack.layout, isRightBinding);
            article.portraitLayoutPolicy = stack.layout;
            article.landscapeLayoutPolicy = stack.layout;
            return article;
        } catch (XmlPullParserException e) {
            throw new FolioReaderException(e);
        } catch (IOException e) {
            throw new FolioReaderException(e);
        } catch (IllegalArgumentException e) {
            throw new FolioReaderException(e);
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * The folio and its articles (metadata only, in reading order), from the folio's Folio.xml in
     * folioRoot; each article's files are in the folder named by its id.
     */
    public FolioDescriptor readFolioXml(InputStream in, File folioRoot) throws FolioReaderException {
        try {
            XmlPullParser parser = createParser(in);
            parser.nextTag();
            ContentStack folio = readFolioAttributes(parser);
            List<ContentStack> stacks = readContentStacks(parser, folioRoot);
            FolioDescriptor descriptor = new FolioDescriptor();
            descriptor.formatVersion = folio.formatVersion;
            descriptor.targetViewerVersion = folio.targetViewerVersion;
            descriptor.orientation = folio.orientation;
            descriptor.isRightBinding = folio.isRightBinding;
            descriptor.targetDimensions = folio.targetDimensions;
            descriptor.root = folioRoot;
            for (int i = 0; i < stacks.size(); i++) {
                ArticleDescriptor article = toArticleDescriptor(stacks.get(i), folio, new File(folioRoot, stacks.get(i).contentId));
                article.index = i;
                descriptor.articleDescriptors.add(article);
            }
            return descriptor;
        } catch (XmlPullParserException e) {
            throw new FolioReaderException(e);
        } catch (IOException e) {
            throw new FolioReaderException(e);
        } catch (IllegalArgumentException e) {
            throw new FolioReaderException(e);
        } finally {
            closeQuietly(in);
        }
    }

    private static ContentStack readFolioAttributes(XmlPullParser parser) throws FolioReaderException {
        if (!"folio".equals(parser.getName())) {
            throw new FolioReaderException("The root element is " + parser.getName() + ", not folio");
        }
        ContentStack folio = new ContentStack();
        String version = parser.getAttributeValue(null, "version");
        folio.formatVersion = version == null ? null : Version.fromString(version);
        String targetViewerVersion = parser.getAttributeValue(null, "targetViewerVersion");
        folio.targetViewerVersion = targetViewerVersion == null ? FolioXmlParserConstants.DEFAULT_TARGET_VIEWER_VERSION
                : Version.fromString(targetViewerVersion);
        String orientation = parser.getAttributeValue(null, "orientation");
        folio.orientation = orientation == null ? SupportedOrientations.BOTH : SupportedOrientations.fromString(orientation);
        folio.isRightBinding = "right".equalsIgnoreCase(parser.getAttributeValue(null, "bindingDirection"));
        String targetDimensions = parser.getAttributeValue(null, "targetDimensions");
        folio.targetDimensions = targetDimensions == null ? null : TargetDimension.fromString(targetDimensions);
        return folio;
    }

    private List<ContentStack> readContentStacks(XmlPullParser parser, File root) throws XmlPullParserException, IOException {
        List<ContentStack> stacks = new ArrayList<ContentStack>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if ("contentStacks".equals(parser.getName())) {
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    if ("contentStack".equals(parser.getName())) {
                        stacks.add(readContentStack(parser, root));
                    } else {
                        skipTag(parser);
                    }
                }
            } else {
                skipTag(parser);
            }
        }
        return stacks;
    }

    private ContentStack readContentStack(XmlPullParser parser, File root) throws XmlPullParserException, IOException {
        ContentStack stack = new ContentStack();
        stack.contentId = parser.getAttributeValue(null, "id");
        stack.title = attribute(parser, "title", "");
        stack.kicker = attribute(parser, "kicker", "");
        stack.author = attribute(parser, "author", "");
        stack.description = attribute(parser, "description", "");
        stack.section = parser.getAttributeValue(null, "section");
        stack.layout = LayoutType.fromString(attribute(parser, "layout", LayoutType.VERTICAL.toString()));
        stack.smoothScrolling = SupportedOrientations.fromString(attribute(parser, "smoothScrolling", SupportedOrientations.NONE.toString()));
        stack.isAdvertisement = convertToBoolean(parser.getAttributeValue(null, "isAdvertisement"), false);
        stack.hideFromToc = convertToBoolean(parser.getAttributeValue(null, "hideFromToc"), false);
        stack.alwaysDisplayOverlays = convertToBoolean(parser.getAttributeValue(null, "alwaysDisplayOverlays"), true);
        stack.enableZooming = convertToBoolean(parser.getAttributeValue(null, "enableZooming"), false);
        stack.isTrustedContent = convertToBoolean(parser.getAttributeValue(null, "isTrustedContent"), false);
        stack.subFolio = parser.getAttributeValue(null, "tocThumbnail");
        String lastUpdated = parser.getAttributeValue(null, "lastUpdated");
        if (lastUpdated != null) {
            try {
                stack.lastUpdated = parseDateString(lastUpdated);
            } catch (ParseException e) {
                stack.lastUpdated = null;
            }
        }
        stack.portraitAssets = new ArrayList<ContentStackAsset>();
        stack.landscapeAssets = new ArrayList<ContentStackAsset>();
        // The assets sit inside content and assets elements, which are stepped into.
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if ("content".equals(name) || "assets".equals(name)) {
                    depth++;
                } else if ("asset".equals(name)) {
                    boolean landscape = convertToBoolean(parser.getAttributeValue(null, "landscape"), false);
                    ContentStackAsset asset = readAsset(parser, root);
                    (landscape ? stack.landscapeAssets : stack.portraitAssets).add(asset);
                } else {
                    skipTag(parser);
                }
            }
        }
        return stack;
    }

    /**
     * Reads the renditions of one asset, up to its end tag.
     */
    private ContentStackAsset readAsset(XmlPullParser parser, File root) throws XmlPullParserException, IOException {
        ContentStackAsset asset = new ContentStackAsset();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if ("overlay".equals(parser.getName())) {
                Overlay overlay = readOverlay(parser, root);
                if (overlay != null) {
                    asset.overlays.add(overlay);
                }
                continue;
            } else if ("assetRendition".equals(parser.getName())) {
                AssetRendition rendition = new AssetRendition();
                rendition.type = AssetType.fromString(attribute(parser, "type", AssetType.RASTER.toString()));
                rendition.source = Uri.fromFile(new File(root, parser.getAttributeValue(null, "source")));
                rendition.size = new Dimension(convertToInt(parser.getAttributeValue(null, "width"), 0),
                        convertToInt(parser.getAttributeValue(null, "height"), 0));
                String role = attribute(parser, "role", "content");
                if ("thumbnail".equals(role)) {
                    asset.thumbnail = rendition;
                } else if ("scrubber".equals(role)) {
                    asset.scrubber = rendition;
                } else {
                    asset.content = rendition;
                }
            }
            skipTag(parser);
        }
        return asset;
    }

    /**
     * An {@code <overlay type=".." id=".." x=".." y=".." width=".." height="..">} on its page: an
     * {@code image} shows {@code source}; a {@code hyperlink} opens {@code url} (in the app when
     * {@code openInApplication} is true, after a confirmation when {@code confirm} is true); a
     * {@code web} overlay shows {@code url} (a path is relative to the Folio.xml), with the reading
     * API when {@code isTrustedContent}, loaded at once when {@code autoStart}; an
     * {@code imagesequence} plays the space-separated {@code sources} ({@code autoStart},
     * {@code loopCount}); a {@code pan} overlay pans and zooms {@code source} of
     * {@code imageWidth} x {@code imageHeight}; an {@code audio} overlay plays {@code url}, tapped or
     * when {@code autoStart}, on in the background when {@code background}, showing
     * {@code playSource} and {@code pauseSource}; a {@code video} plays {@code url} on the page, or
     * full screen when {@code playInContext} is false ({@code autoStart}, {@code showControls}); a
     * {@code frame}, a {@code slideshow} and a {@code button}: see readFrame, readSlideshow and
     * readButton. Other types are skipped. The parser ends on the overlay's end
     * tag.
     */
    private Overlay readOverlay(XmlPullParser parser, File root) throws XmlPullParserException, IOException {
        String type = attribute(parser, "type", "");
        String id = parser.getAttributeValue(null, "id");
        int x = convertToInt(parser.getAttributeValue(null, "x"), 0);
        int y = convertToInt(parser.getAttributeValue(null, "y"), 0);
        Dimension size = new Dimension(convertToInt(parser.getAttributeValue(null, "width"), 0),
                convertToInt(parser.getAttributeValue(null, "height"), 0));
        Overlay overlay;
        if ("image".equals(type)) {
            ImageOverlay image = new ImageOverlay(id);
            image.portraitAsset = image.landscapeAsset =
                    new RasterAsset(Uri.fromFile(new File(root, parser.getAttributeValue(null, "source"))), size);
            overlay = image;
        } else if ("hyperlink".equals(type)) {
            HyperlinkOverlay link = new HyperlinkOverlay(id);
            link.uri = Uri.parse(attribute(parser, "url", ""));
            link.openInApplication = convertToBoolean(parser.getAttributeValue(null, "openInApplication"), false);
            link.requestNavigationConfirmation = convertToBoolean(parser.getAttributeValue(null, "confirm"), false);
            overlay = link;
        } else if ("web".equals(type)) {
            WebviewOverlay web = new WebviewOverlay(id);
            String url = attribute(parser, "url", "");
            web.uri = url.contains(":") ? Uri.parse(url) : Uri.fromFile(new File(root, url));
            web.isTrustedContent = convertToBoolean(parser.getAttributeValue(null, "isTrustedContent"), false);
            web.autoStart = convertToBoolean(parser.getAttributeValue(null, "autoStart"), false);
            overlay = web;
        } else if ("imagesequence".equals(type)) {
            ImageSequenceOverlay sequence = new ImageSequenceOverlay(id);
            sequence.portraitAssets = new ArrayList<pl.evdedex.kuchnia.google.play.foliomodel.Asset>();
            for (String source : attribute(parser, "sources", "").trim().split("\\s+")) {
                sequence.portraitAssets.add(new RasterAsset(Uri.fromFile(new File(root, source)), size));
            }
            sequence.landscapeAssets = sequence.portraitAssets;
            sequence.autoStart = convertToBoolean(parser.getAttributeValue(null, "autoStart"), false);
            sequence.loopCount = convertToInt(parser.getAttributeValue(null, "loopCount"), 0);
            overlay = sequence;
        } else if ("pan".equals(type)) {
            ImagePanOverlay pan = new ImagePanOverlay(id);
            pan.portraitAsset = pan.landscapeAsset = new RasterAsset(Uri.fromFile(new File(root, parser.getAttributeValue(null, "source"))),
                    new Dimension(convertToInt(parser.getAttributeValue(null, "imageWidth"), size.width),
                            convertToInt(parser.getAttributeValue(null, "imageHeight"), size.height)));
            overlay = pan;
        } else if ("audio".equals(type)) {
            AudioOverlay audio = new AudioOverlay(id);
            audio.uri = Uri.fromFile(new File(root, attribute(parser, "url", "")));
            audio.autoStart = convertToBoolean(parser.getAttributeValue(null, "autoStart"), false);
            audio.continuePlayingInBackground = convertToBoolean(parser.getAttributeValue(null, "background"), false);
            audio.portraitPlayAssets = audio.landscapePlayAssets = new ArrayList<pl.evdedex.kuchnia.google.play.foliomodel.Asset>();
            audio.portraitPauseAssets = audio.landscapePauseAssets = new ArrayList<pl.evdedex.kuchnia.google.play.foliomodel.Asset>();
            if (parser.getAttributeValue(null, "playSource") != null) {
                audio.portraitPlayAssets.add(new RasterAsset(Uri.fromFile(new File(root, parser.getAttributeValue(null, "playSource"))), size));
                audio.portraitPauseAssets.add(new RasterAsset(Uri.fromFile(new File(root, attribute(parser, "pauseSource", ""))), size));
            }
            overlay = audio;
        } else if ("video".equals(type)) {
            VideoOverlay video = new VideoOverlay(id);
            video.uri = Uri.fromFile(new File(root, attribute(parser, "url", "")));
            video.autoStart = convertToBoolean(parser.getAttributeValue(null, "autoStart"), false);
            video.playInContext = convertToBoolean(parser.getAttributeValue(null, "playInContext"), true);
            video.showControlsByDefault = convertToBoolean(parser.getAttributeValue(null, "showControls"), false);
            overlay = video;
        } else if ("frame".equals(type)) {
            overlay = readFrame(parser, root, new ScrollableFrameOverlay(id), size);
        } else if ("slideshow".equals(type)) {
            overlay = readSlideshow(parser, root, new MultiStateOverlay(id));
        } else if ("button".equals(type)) {
            overlay = readButton(parser, root, new ButtonOverlay(id), size);
        } else {
            skipTag(parser);
            return null;
        }
        // Frames, slideshows and buttons have read up to their end tag.
        if (!(overlay instanceof BindableOverlay)) {
            skipTag(parser);
        }
        overlay.portraitBounds = new Rect(x, y, x + size.width, y + size.height);
        overlay.landscapeBounds = new Rect(overlay.portraitBounds);
        return overlay;
    }

    /**
     * Scrolls {@code contentWidth} x {@code contentHeight} of {@code <overlay>}s, placed relative
     * to that content, inside its bounds: down when {@code vertical}, across when
     * {@code horizontal}. The children are also filed by the frame-sized chunks they reach.
     */
    private ScrollableFrameOverlay readFrame(XmlPullParser parser, File root, ScrollableFrameOverlay frame, Dimension size) throws XmlPullParserException, IOException {
        Rect content = new Rect(0, 0, convertToInt(parser.getAttributeValue(null, "contentWidth"), size.width),
                convertToInt(parser.getAttributeValue(null, "contentHeight"), size.height));
        frame.portraitScrollableBounds = frame.landscapeScrollableBounds = content;
        frame.allowVerticalScroll = convertToBoolean(parser.getAttributeValue(null, "vertical"), true);
        frame.allowHorizontalScroll = convertToBoolean(parser.getAttributeValue(null, "horizontal"), false);
        readChildOverlays(parser, root, frame.portraitChildren, frame.landscapeChildren);
        int columns = Math.max(1, (int) Math.ceil((double) content.width() / Math.max(1, size.width)));
        int rows = Math.max(1, (int) Math.ceil((double) content.height() / Math.max(1, size.height)));
        Overlay[][][] grid = new Overlay[columns][rows][];
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                Rect chunk = new Rect(x * size.width, y * size.height, (x + 1) * size.width, (y + 1) * size.height);
                List<Overlay> inChunk = new ArrayList<Overlay>();
                for (Overlay child : frame.portraitChildren) {
                    if (Rect.intersects(chunk, child.portraitBounds)) {
                        inChunk.add(child);
                    }
                }
                grid[x][y] = inChunk.toArray(new Overlay[inChunk.size()]);
            }
        }
        frame.portraitOverlayChunkGrid = frame.landscapeOverlayChunkGrid = grid;
        return frame;
    }

    /**
     * The {@code <overlay>}s inside the current element, up to its end tag, added to both
     * orientations' lists; other elements are skipped.
     */
    private void readChildOverlays(XmlPullParser parser, File root, List<Overlay> portrait, List<Overlay> landscape) throws XmlPullParserException, IOException {
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (!"overlay".equals(parser.getName())) {
                skipTag(parser);
                continue;
            }
            Overlay child = readOverlay(parser, root);
            if (child != null) {
                portrait.add(child);
                landscape.add(child);
            }
        }
    }

    /**
     * {@code <state id="..">}s, each with its {@code <overlay>}s placed relative to the slideshow;
     * the first state shows first. {@code swipe="horizontal|vertical"} lets a swipe change the
     * state, {@code circular="true"} goes round from the last state to the first.
     */
    private MultiStateOverlay readSlideshow(XmlPullParser parser, File root, MultiStateOverlay slideshow) throws XmlPullParserException, IOException {
        String swipe = attribute(parser, "swipe", "none").toUpperCase(java.util.Locale.US);
        slideshow.swipeBehavior = MultiStateOverlay.SwipeBehavior.valueOf(swipe);
        slideshow.circularViewEnabled = convertToBoolean(parser.getAttributeValue(null, "circular"), false);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (!"state".equals(parser.getName())) {
                skipTag(parser);
                continue;
            }
            MultiStateOverlay.State state = new MultiStateOverlay.State(parser.getAttributeValue(null, "id"), slideshow);
            readChildOverlays(parser, root, state.portraitChildren, state.landscapeChildren);
            slideshow.states.put(state.id, state);
            if (slideshow.defaultState == null) {
                slideshow.defaultState = state;
            }
        }
        return slideshow;
    }

    /**
     * Shows {@code source}, and {@code downSource} while pressed or selected; a tap runs its
     * {@code <action type="nextState|previousState|changeState|play|reset|openLink|sleep|sequence|
     * parallel" target=".." state=".." url=".."
     * ms=".." stopAtEnd="..">}s: the first five on the slideshow named by target (see readAction).
     * A {@code <selected target=".." state=".."/>} shows the button selected while that slideshow
     * shows that state.
     */
    private ButtonOverlay readButton(XmlPullParser parser, File root, ButtonOverlay button, Dimension size) throws XmlPullParserException, IOException {
        String source = parser.getAttributeValue(null, "source");
        if (source != null) {
            button.portraitNormalAsset = button.landscapeNormalAsset = new RasterAsset(Uri.fromFile(new File(root, source)), size);
        }
        String downSource = parser.getAttributeValue(null, "downSource");
        if (downSource != null) {
            button.portraitDownAsset = button.landscapeDownAsset = new RasterAsset(Uri.fromFile(new File(root, downSource)), size);
        }
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if ("action".equals(parser.getName())) {
                OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
                binding.action = readAction(parser);
                button.bindings.add(binding);
            } else if ("selected".equals(parser.getName())) {
                MatchOverlayBinding binding = new MatchOverlayBinding();
                binding.target = parser.getAttributeValue(null, "target");
                binding.attributeToMatch = "state";
                binding.valueToMatch = parser.getAttributeValue(null, "state");
                binding.attributeToSet = "selected";
                button.bindings.add(binding);
                skipTag(parser);
            } else {
                skipTag(parser);
            }
        }
        return button;
    }

    /**
     * One {@code <action>}, up to its end tag; a {@code sequence} or {@code parallel} one runs the
     * actions inside it one after another or together, a {@code sleep} waits {@code ms}, a
     * {@code play} steps the slideshow on every {@code ms} (to its last state when
     * {@code stopAtEnd}), a {@code reset} puts it back to its first state.
     */
    private BaseOverlayAction readAction(XmlPullParser parser) throws XmlPullParserException, IOException {
        String type = attribute(parser, "type", "");
        BaseOverlayAction action;
        if ("sequence".equals(type) || "parallel".equals(type)) {
            OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.fromString(type));
            group.actions = new ArrayList<BaseOverlayAction>();
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if ("action".equals(parser.getName())) {
                        group.actions.add(readAction(parser));
                    } else {
                        skipTag(parser);
                    }
                }
            }
            return group;
        } else if ("nextState".equals(type) || "previousState".equals(type)) {
            action = new NextStateOverlayAction("nextState".equals(type));
        } else if ("changeState".equals(type)) {
            ChangeStateOverlayAction change = new ChangeStateOverlayAction();
            change.state = parser.getAttributeValue(null, "state");
            action = change;
        } else if ("play".equals(type)) {
            PlaySlideshowOverlayAction play = new PlaySlideshowOverlayAction();
            play.delayInMs = convertToInt(parser.getAttributeValue(null, "ms"), play.delayInMs);
            play.stopAtEnd = convertToBoolean(parser.getAttributeValue(null, "stopAtEnd"), false);
            action = play;
        } else if ("reset".equals(type)) {
            action = new ResetOverlayAction();
        } else if ("sleep".equals(type)) {
            SleepOverlayAction sleep = new SleepOverlayAction();
            sleep.timeInMs = convertToInt(parser.getAttributeValue(null, "ms"), 0);
            action = sleep;
        } else {
            action = new OpenLinkAction(Uri.parse(attribute(parser, "url", "")), false, false);
        }
        ((OverlayAction) action).target = parser.getAttributeValue(null, "target");
        skipTag(parser);
        return action;
    }

    /**
     * One tile per asset (a PDF asset shows its first page), placed one after another: down the
     * article for a vertical layout, across it for a horizontal one. A right-bound horizontal
     * article is stored in display order, last page first.
     */
    private static List<Tile> buildTiles(List<ContentStackAsset> assets, LayoutType layout, boolean isRightBinding) {
        if (assets == null || assets.isEmpty()) {
            return null;
        }
        List<Tile> tiles = new ArrayList<Tile>();
        List<ContentStackAsset> ordered = new ArrayList<ContentStackAsset>(assets);
        if (layout == LayoutType.HORIZONTAL && isRightBinding) {
            Collections.reverse(ordered);
        }
        int offset = 0;
        for (ContentStackAsset asset : ordered) {
            AssetRendition content = asset.content;
            if (content == null) {
                continue;
            }
            Rect bounds = layout == LayoutType.HORIZONTAL
                    ? new Rect(offset, 0, offset + content.size.width, content.size.height)
                    : new Rect(0, offset, content.size.width, offset + content.size.height);
            offset += layout == LayoutType.HORIZONTAL ? content.size.width : content.size.height;
            RasterAsset thumbnail = toRaster(asset.thumbnail);
            Tile tile = new Tile(tiles.size(), toAsset(content), bounds, thumbnail, toRaster(asset.scrubber));
            // Overlays are placed on the article, so they move with their page.
            for (Overlay overlay : asset.overlays) {
                overlay.portraitBounds.offset(bounds.left, bounds.top);
                overlay.landscapeBounds.offset(bounds.left, bounds.top);
                tile.overlays.add(overlay);
            }
            tiles.add(tile);
        }
        return tiles;
    }

    private static pl.evdedex.kuchnia.google.play.foliomodel.Asset toAsset(AssetRendition rendition) {
        switch (rendition.type) {
            case PDF:
                return new PdfAsset(rendition.source, 1, rendition.size);
            case HTML:
                return new HtmlAsset(rendition.source, rendition.size);
            default:
                return new RasterAsset(rendition.source, rendition.size);
        }
    }

    private static RasterAsset toRaster(AssetRendition rendition) {
        return rendition == null ? null : new RasterAsset(rendition.source, rendition.size);
    }

    private static ArticleDescriptor toArticleDescriptor(ContentStack stack, ContentStack folio, File articleRoot) {
        ArticleDescriptor article = new ArticleDescriptor();
        article.id = stack.contentId;
        article.title = stack.title;
        article.kicker = stack.kicker;
        article.author = stack.author;
        article.description = stack.description;
        article.section = stack.section;
        article.isAdvertisement = stack.isAdvertisement;
        article.hideFromToc = stack.hideFromToc;
        article.alwaysDisplayOverlays = stack.alwaysDisplayOverlays;
        article.enableZooming = stack.enableZooming;
        article.isTrustedContent = stack.isTrustedContent;
        article.tocThumbnail = stack.subFolio;
        article.lastUpdated = stack.lastUpdated;
        article.orientations = folio.orientation;
        article.isPortraitSmoothscrolling = stack.smoothScrolling == SupportedOrientations.BOTH
                || stack.smoothScrolling == SupportedOrientations.PORTRAIT_ONLY;
        article.isLandscapeSmoothscrolling = stack.smoothScrolling == SupportedOrientations.BOTH
                || stack.smoothScrolling == SupportedOrientations.LANDSCAPE_ONLY;
        article.targetDimensions = folio.targetDimensions;
        article.formatVersion = folio.formatVersion;
        article.targetViewerVersion = folio.targetViewerVersion;
        article.root = articleRoot;
        return article;
    }

    private static String attribute(XmlPullParser parser, String name, String fallback) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? fallback : value;
    }

    private static void closeQuietly(InputStream in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            // Nothing more to release.
        }
    }
}
