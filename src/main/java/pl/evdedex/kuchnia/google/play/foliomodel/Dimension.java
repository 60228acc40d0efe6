package pl.evdedex.kuchnia.google.play.foliomodel;

import java.io.Serializable;

/**
 * An immutable width and height in pixels.
 */
public class Dimension implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final Dimension NULL = new Dimension(0, 0);

    public final int width;
    public final int height;

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * True for a size with no area to show: a zero or negative width or height.
     */
    public boolean isNull() {
        return width <= 0 || height <= 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Dimension)) {
            return false;
        }
        Dimension other = (Dimension) o;
        return width == other.width && height == other.height;
    }

    @Override
    public int hashCode() {
        return width * 31 + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
