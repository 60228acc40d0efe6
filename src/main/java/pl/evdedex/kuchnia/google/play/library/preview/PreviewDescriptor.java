package pl.evdedex.kuchnia.google.play.library.preview;

import pl.evdedex.kuchnia.google.play.foliomodel.Dimension;
import pl.evdedex.kuchnia.google.play.foliomodel.TargetDimension;
import pl.evdedex.kuchnia.google.play.model.Folio;
import pl.evdedex.kuchnia.google.play.model.Orientation;

/**
 * Uniquely identifies a single {@link pl.evdedex.kuchnia.google.play.image.RefCountedBitmap} that's a preview for a given {@link pl.evdedex.kuchnia.google.play.model.Folio}.
 */
public class PreviewDescriptor {

    /**
     * Folio the desired bitmap is preview of.
     */
    public final Folio folio;

    /**
     * Orientation of the preview.
     */
    public final Orientation orientation;

    /**
     * Dimension of the preview.
     */
    public final Dimension dimensions;

    /**
     * Constructs a new {@link pl.evdedex.kuchnia.google.play.library.preview.PreviewDescriptor} describing a preview of the specified folio with the specified orientation and width. The
     * complete dimensions of the preview are calculated based on the target dimensions of the folio.
     *
     * @param folio       Folio the desired bitmap is preview of.
     * @param orientation Orientation of the preview.
     * @param width       Width of the preview.
     */
    public PreviewDescriptor(Folio folio, Orientation orientation, int width) {
        this.folio = folio;
        this.orientation = orientation;

        // Zero or negative widths are rejected, which also keeps the division above from dividing
        // by zero.
        if (width > 0) {
            TargetDimension targetDimensions = folio.getTargetDimensions();
            if (targetDimensions != null) {
                // The preview keeps the folio's aspect ratio. For narrow 768, wide 1024 and width
                // 384, the factor is 2.0 and the height 512.
                double narrowFactor = ((double) targetDimensions.narrowDimension) / width;
                int height = (int) (targetDimensions.wideDimension / narrowFactor);
                this.dimensions = new Dimension(width, height);
            } else {
                // With no target dimensions the height is width * 1.777, truncated; width 100
                // gives 177.
                this.dimensions = new Dimension(width, (int) (width * 1.777));
            }
        } else {
            throw new IllegalArgumentException("Preview requested for " + folio + " with 0 width.");
        }
    }

    @Override
    public boolean equals(Object o) {
        boolean areEqual = false;

        // Both the folio and the orientation must be non-null for the field comparison below to
        // work.
        if ((o != null) && (o == this)) {
            areEqual = true;
        } else if ((o != null) && (o instanceof PreviewDescriptor)) {
            PreviewDescriptor other = (PreviewDescriptor) o;
            // The height is not compared.
            areEqual = (other.folio.equals(folio) &&
                other.orientation.equals(orientation) &&
                other.dimensions.width == dimensions.width);
        }

        return areEqual;
    }

    @Override
    public int hashCode() {
        // The hash includes the whole dimensions object, height included, while equals compares
        // width only.
        return (((this.folio.hashCode() << 2) + this.orientation.hashCode()) << 2) + dimensions.hashCode();
    }

    @Override
    public String toString() {
        return folio.getMagazineTitle() + ", " + orientation.toString() + ", " + dimensions.toString();
    }
}
