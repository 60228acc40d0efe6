/*
 * Picks one descriptor per folio from a list, choosing the one that best suits this device's
 * screen. filterFolioByRenditions groups descriptors by issue id, plus subpath for stage folios.
 * It keeps a viewable descriptor once one is seen and otherwise settles each pair through
 * compareFolioRenditions. That comparison ranks exact screen-size matches first, then renditions
 * that cover the display, then pixel count or the smaller letterbox area. The helpers return maps
 * keyed by the two orientations, so scores can be summed over both or picked for one.
 */
package pl.evdedex.kuchnia.google.play.utils;

import static pl.evdedex.kuchnia.google.play.model.Orientation.LANDSCAPE;
import static pl.evdedex.kuchnia.google.play.model.Orientation.PORTRAIT;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.foliomodel.Dimension;
import pl.evdedex.kuchnia.google.play.foliomodel.SupportedOrientations;
import pl.evdedex.kuchnia.google.play.foliomodel.TargetDimension;
import pl.evdedex.kuchnia.google.play.library.model.LibraryModel;
import pl.evdedex.kuchnia.google.play.model.Orientation;
import pl.evdedex.kuchnia.google.play.model.vo.FolioDescriptor;

@Singleton
public class RenditionUtils {

    @Inject DeviceUtils _deviceUtils;
    @Inject LibraryModel _libraryModel;
    @Inject FolioDescriptorUtils _folioDescriptorUtils;


    @Inject
    public RenditionUtils() {
    }

    /**
     * Reduce a list of FolioDescriptors so that no duplicate folios are
     * returned but the best version of each.
     */
    public List<FolioDescriptor> filterFolioByRenditions(List<FolioDescriptor> descList) {

        // Keyed by folio key; the map's values become the result, so output order follows HashMap
        // iteration, not input order.
        final Map<String, FolioDescriptor> folioMap = new HashMap<>();

        // Display spaces and default orientation are fetched once per call and passed to every
        // comparison, so all pairs are judged against the same screen.
        final Dimension portraitDisplaySpace = _deviceUtils.getPortraitDisplaySpace();
        final Dimension landscapeDisplaySpace = _deviceUtils.getLandscapeDisplaySpace();
        final Orientation deviceDefaultOrientation = _deviceUtils.getDefaultOrientation();


        FolioDescriptor viable;
        FolioDescriptor current;

        String folioIdBuilder;

        for (FolioDescriptor fd : descList) {

            folioIdBuilder = fd.issueId;


            // Stage descriptors get the subpath appended, so stage descriptors sharing an issue id
            // but differing in subpath are kept apart; issue "A1" with subpath "x" becomes key
            // "A1_x".
            if (_folioDescriptorUtils.isStage(fd)) {
                folioIdBuilder += "_" + fd.subpath;
            }

            current = folioMap.get(folioIdBuilder);

            // if no entry, then put it and go onto next descriptor
            if (current == null) {
                folioMap.put(folioIdBuilder, fd);
                continue;
            }

            int comp;

            // current version is already viable so we're guarded
            if (_folioDescriptorUtils.isViewable(current)) {
                continue;
            }

            // compare current to proposed new first here...if the new is viable, this is all moot
            if (_folioDescriptorUtils.isViewable(fd)) {
                folioMap.put(folioIdBuilder, fd);
                continue;
            }

            // evaluate context
            comp = compareFolioRenditions(fd, current, portraitDisplaySpace, landscapeDisplaySpace, deviceDefaultOrientation);

            // fd wins
            if (comp > 0) {
                folioMap.put(folioIdBuilder, fd);

                // folios have equal display, so decide by date
            } else if (comp == 0) {

                Date fDate = fd.date;
                Date cDate = current.date;

                // On a tie, a dated descriptor replaces an undated one, and between two dated ones
                // the earlier date wins; if fd has no date the kept one stays.
                if ((fDate != null && cDate == null) || (fDate != null && cDate != null && fDate.before(cDate) == true)) {
                    folioMap.put(folioIdBuilder, fd);
                }
            }
        }

        // An empty input list yields an empty result.
        return new ArrayList<>(folioMap.values());
    }

    /**
     * Multiplies the two target dimensions as ints, so 768 by 1024 gives 786432; the boxed Integer
     * lets callers use compareTo.
     */
    protected Integer getFolioPixelCount(FolioDescriptor fd) {
        final TargetDimension td = fd.targetDimensions;
        return td.narrowDimension*td.wideDimension;
    }

    /**
     * Flags each orientation with 1 when the folio supports it and is at least as large as the
     * display space in both directions, otherwise 0. A null supported-orientations value counts as
     * both. Portrait holds the narrow side against width and the wide side against height, and
     * landscape swaps the pairing; a 768x1024 folio on a 768x1004 portrait space scores 1 for
     * portrait.
     */
    protected Map<Orientation, Integer> largerThanDisplaySpace(FolioDescriptor fd, Dimension portraitDisplaySpace, Dimension landscapeDisplaySpace) {
        final Map<Orientation, Integer> result = new HashMap<>();
        result.put(LANDSCAPE, 0);
        result.put(PORTRAIT, 0);

        final SupportedOrientations folioSO = _folioDescriptorUtils.evaluateSupportedOrientations(fd);
        final TargetDimension td = fd.targetDimensions;

        boolean portTest, landTest;

        portTest = (folioSO == null || folioSO == SupportedOrientations.BOTH || folioSO == SupportedOrientations.PORTRAIT_ONLY);
        portTest = portTest && (td.narrowDimension >= portraitDisplaySpace.width && td.wideDimension >= portraitDisplaySpace.height);

        if (portTest) {
            result.put(PORTRAIT, 1);
        }

        landTest = (folioSO == null || folioSO == SupportedOrientations.BOTH || folioSO == SupportedOrientations.LANDSCAPE_ONLY);
        landTest = landTest && (td.narrowDimension >= landscapeDisplaySpace.height && td.wideDimension >= landscapeDisplaySpace.width);

        if (landTest) {
            result.put(LANDSCAPE, 1);
        }

        return result;
    }

    /**
     * @return a map with the letterbox area for each orientation
     */
    protected Map<Orientation, Integer> getFolioLetterBoxArea(FolioDescriptor fd, Dimension portraitDisplaySpace, Dimension landscapeDisplaySpace) {
        final Map<Orientation, Integer> result = new HashMap<>();
        result.put(LANDSCAPE, Integer.MAX_VALUE);
        result.put(PORTRAIT, Integer.MAX_VALUE);

        final SupportedOrientations folioSO = _folioDescriptorUtils.evaluateSupportedOrientations(fd);
        final TargetDimension td = fd.targetDimensions;

        int scaledWidth, potNewWidth, scaledHeight, potNewHeight, area;

        if (folioSO == null || folioSO == SupportedOrientations.BOTH || folioSO == SupportedOrientations.PORTRAIT_ONLY) {

            // first fit to screen height
            scaledHeight = portraitDisplaySpace.height;
            // Width at full display height keeps the narrow-to-wide ratio; float arithmetic keeps
            // the ratio from truncating, and the cast drops the fraction.
            scaledWidth = (int) (scaledHeight * (float) td.narrowDimension / (float) td.wideDimension);

            // now check to see if fit to width would have been better
            if (scaledWidth > portraitDisplaySpace.width) {

                potNewWidth = portraitDisplaySpace.width;
                potNewHeight = (int) (potNewWidth * (float) td.wideDimension / (float) td.narrowDimension);

                // The leftover area is the band above and below the width-fitted image.
                area = potNewWidth * (portraitDisplaySpace.height - potNewHeight);

            } else {

                // The leftover area is the band beside the height-fitted image.
                area = scaledHeight * (portraitDisplaySpace.width - scaledWidth);
            }

            result.put(PORTRAIT, area);
        }

        if (folioSO == null || folioSO == SupportedOrientations.BOTH || folioSO == SupportedOrientations.LANDSCAPE_ONLY) {

            scaledHeight = landscapeDisplaySpace.height;
            // In landscape the wide side runs along the display width, so the ratio is inverted
            // relative to portrait.
            scaledWidth = (int) (scaledHeight * (float) td.wideDimension / (float) td.narrowDimension);

            // now check to see if fit to width would have been better
            if (scaledWidth > landscapeDisplaySpace.width) {

                potNewWidth = landscapeDisplaySpace.width;
                potNewHeight = (int) (potNewWidth * (float) td.narrowDimension / (float) td.wideDimension);

                area = potNewWidth * (landscapeDisplaySpace.height - potNewHeight);

            } else {

                area = scaledHeight  * (landscapeDisplaySpace.width - scaledWidth);
            }

            result.put(LANDSCAPE, area);
        }

        return result;
    }


    /**
     * An orientation scores 2 when the folio's size equals that display space and it is the
     * device's default orientation, 1 when it matches but is not the default, and 0 otherwise.
     * Unsupported orientations stay 0, and a null supported-orientations value counts as both.
     */
    protected Map<Orientation, Integer> matchDisplaySpace(FolioDescriptor fd, Dimension portraitDisplaySpace, Dimension landscapeDisplaySpace, Orientation deviceDefaultOrientation) {

        final Map<Orientation, Integer> result = new HashMap<>();
        result.put(LANDSCAPE, 0);
        result.put(PORTRAIT, 0);

        final SupportedOrientations folioSO = _folioDescriptorUtils.evaluateSupportedOrientations(fd);
        final TargetDimension td = fd.targetDimensions;

        boolean portTest, landTest;

        portTest = (folioSO == null || folioSO == SupportedOrientations.BOTH || folioSO == SupportedOrientations.PORTRAIT_ONLY);
        portTest = portTest && (td.narrowDimension == portraitDisplaySpace.width && td.wideDimension == portraitDisplaySpace.height);

        if (portTest) {
            result.put(PORTRAIT, deviceDefaultOrientation == PORTRAIT ? 2 : 1);
        }

        landTest = (folioSO == null || folioSO == SupportedOrientations.BOTH || folioSO == SupportedOrientations.LANDSCAPE_ONLY);
        landTest = landTest && (td.narrowDimension == landscapeDisplaySpace.height && td.wideDimension == landscapeDisplaySpace.width);

        if (landTest) {
            result.put(LANDSCAPE, deviceDefaultOrientation == LANDSCAPE ? 2 : 1);
        }

        return result;
    }

    /**
     * fd1 > fd2 = 1
     * fd1 == fd2 = 0
     * fd1 < fd2 = -1
     */
    protected int compareFolioRenditions(FolioDescriptor fd1, FolioDescriptor fd2, Dimension portraitDisplaySpace, Dimension landscapeDisplaySpace, Orientation deviceDefaultOrientation) {

        // exact matches are good
        Map<Orientation, Integer> exactMatch;

        // Exact-match scores are summed over both orientations. With a landscape default, a folio
        // matching both sizes scores 1+2=3 and beats one matching only portrait, which scores 1.
        exactMatch = matchDisplaySpace(fd1, portraitDisplaySpace, landscapeDisplaySpace, deviceDefaultOrientation);
        int portrait = exactMatch.get(PORTRAIT);
        int landscape = exactMatch.get(LANDSCAPE);
        Integer fd1CurMatch = portrait + landscape;

        exactMatch = matchDisplaySpace(fd2, portraitDisplaySpace, landscapeDisplaySpace, deviceDefaultOrientation);
        portrait = exactMatch.get(PORTRAIT);
        landscape = exactMatch.get(LANDSCAPE);
        Integer fd2CurMatch = portrait + landscape;

        int result;

        // if exact matches, compare them
        if (fd1CurMatch > 0 || fd2CurMatch > 0) {
            // Once either folio has an exact match, this score alone decides; equal scores return
            // 0 without looking at size.
            result = fd1CurMatch.compareTo(fd2CurMatch);

        // calculate differences
        } else {

            // Neither folio matches exactly, so count the orientations, 0 to 2, in which each
            // folio covers the display.
            Map<Orientation, Integer> largerThanDisplay = largerThanDisplaySpace(fd1, portraitDisplaySpace, landscapeDisplaySpace);
            portrait = largerThanDisplay.get(PORTRAIT);
            landscape = largerThanDisplay.get(LANDSCAPE);
            final Integer fd1LargerThan = portrait + landscape;

            largerThanDisplay = largerThanDisplaySpace(fd2, portraitDisplaySpace, landscapeDisplaySpace);
            portrait = largerThanDisplay.get(PORTRAIT);
            landscape = largerThanDisplay.get(LANDSCAPE);
            final Integer fd2LargerThan = portrait + landscape;

            // The product is zero when at least one of the two folios covers the display in no
            // orientation.
            final Integer noObviousTruth = fd1LargerThan*fd2LargerThan;

            // at least one folio is not larger than the display
            if (noObviousTruth == 0) {

                // the folio larger than the display wins, otherwise the larger pixel count
                if (fd1LargerThan != fd2LargerThan) {
                    // The folio covering more orientations ranks higher, so 1 against 0 gives 1;
                    // when both counts are 0, the larger pixel count decides.
                    result = fd1LargerThan.compareTo(fd2LargerThan);
                } else {
                    result = getFolioPixelCount(fd1).compareTo(getFolioPixelCount(fd2));
                }

            // ok,we're going to have to compare letterbox sizes now
            } else {

                // smaller letter box is better
                final Map<Orientation, Integer> fd1LetterBox = getFolioLetterBoxArea(fd1, portraitDisplaySpace, landscapeDisplaySpace);
                // Both folios cover the display somewhere, so the letterbox area in the default
                // orientation decides, and the negated comparison makes the smaller area win.
                final Integer fd1Area = fd1LetterBox.get(deviceDefaultOrientation);
                final Map<Orientation, Integer> fd2LetterBox = getFolioLetterBoxArea(fd2, portraitDisplaySpace, landscapeDisplaySpace);

                // keep in mind, settings are _flipped_
                result = -fd1Area.compareTo(fd2LetterBox.get(deviceDefaultOrientation));

                // Equal default-orientation areas fall back to the other orientation. If neither
                // folio supports it, both hold Integer.MAX_VALUE and the result stays 0.
                if (result == 0) {
                    // fall back to the other orientation
                    final Orientation flip = deviceDefaultOrientation == PORTRAIT ? LANDSCAPE : PORTRAIT;
                    final Integer fd1FlipArea = fd1LetterBox.get(flip);

                    result = -fd1FlipArea.compareTo(fd2LetterBox.get(flip));
                }
            }
        }

        return result;
    }
}
