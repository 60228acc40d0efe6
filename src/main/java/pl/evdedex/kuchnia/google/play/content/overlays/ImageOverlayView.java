/*
 * Draws an image overlay from a raster or PDF asset inside the overlay's bounds. When
 * useAssetScaling is set, construction stops early and size changes and drawing go straight to
 * AssetView. Otherwise the constructor takes the bounds and asset for the current orientation,
 * derives overlay and asset dimensions and a scaling adjuster, and hands them to the renderer.
 * onDraw swaps in any newly posted bitmap, calls updateRects to place it with
 * PdfUtils.calculateOverlayRect, and draws either the zoomed bitmap alone or a background around
 * the bitmap rectangle followed by the bitmap or a PDF background fill.
 */
package pl.evdedex.kuchnia.google.play.content.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import pl.evdedex.kuchnia.google.play.content.AbstractRenderer;
import pl.evdedex.kuchnia.google.play.content.AssetView;
import pl.evdedex.kuchnia.google.play.content.LoadPriority;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.foliomodel.Asset;
import pl.evdedex.kuchnia.google.play.foliomodel.Dimension;
import pl.evdedex.kuchnia.google.play.foliomodel.ImageOverlay;
import pl.evdedex.kuchnia.google.play.foliomodel.PdfAsset;
import pl.evdedex.kuchnia.google.play.foliomodel.RasterAsset;
import pl.evdedex.kuchnia.google.play.foliomodel.ScalingBehavior;
import pl.evdedex.kuchnia.google.play.image.RefCountedPdfBitmap;
import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.model.Orientation;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.PdfUtils;

public class ImageOverlayView extends AssetView implements IOverlayView
{
    private final Article _article;
    private final ImageOverlay _overlay;
    /**
     * Width and height of the overlay bounds for the orientation given at construction; null when
     * asset scaling is used, as are the other rects and dimensions.
     */
    private final Dimension _overlayDimensions;
    /**
     * Declared size of the asset content, used as the renderer's content size and to decide the
     * isomorphic snap in updateRects.
     */
    private final Dimension _assetDimensions;

    private final Rect _screenRect; // bounds of the overlay on screen
    private final Rect _cropBox;   // dimensions of actual content to draw
    private final Rect _overlayRect;   // Calculated Rect

    private final boolean _useAssetScaling;

    public ImageOverlayView(
            Context context,
            Article article,
            ImageOverlay overlay,
            Asset asset,
            Orientation orientation,
            AbstractRenderer renderer,
            LoadPriority.ContentType contentType,
            SignalFactory signalFactory,
            boolean useAssetScaling)
    {
        super(context, asset, renderer, contentType, signalFactory);

        if (article == null)
            throw new IllegalArgumentException("Article is null");
        if (overlay == null)
            throw new IllegalArgumentException("Overlay is null");

        _article = article;
        _overlay = overlay;

        _useAssetScaling = useAssetScaling;

        // onSizeChanged and onDraw check _useAssetScaling first, and the remaining drawing helpers
        // run only from onDraw, so the fields left null here are not read in this mode.
        if (_useAssetScaling)
        {
            _screenRect = null;
            _cropBox = null;
            _overlayRect = null;
            _overlayDimensions = null;
            _assetDimensions = null;
            return;
        }

        // The window or clipping rectangle (where we put the content on the canvas)
        _screenRect = new Rect();

        // The content rectangle (the content that we put the window/clipping rectangle around)
        _cropBox = new Rect();

        // The overlay rectangle (what we use to paint the image on screen).
        _overlayRect = new Rect();

        // Determine the target crop box (a template). The actual bitmap CropBox might differ from it.
        final Asset overlayAsset;
        // Any orientation other than PORTRAIT takes the landscape bounds and asset.
        if (orientation == Orientation.PORTRAIT)
        {
            _screenRect.set(0, 0, _overlay.portraitBounds.width(), _overlay.portraitBounds.height());
            _overlayDimensions = new Dimension(
                    _overlay.portraitBounds.width(),
                    _overlay.portraitBounds.height());
            overlayAsset = _overlay.portraitAsset;
        }
        else
        {
            _screenRect.set(0, 0, _overlay.landscapeBounds.width(), _overlay.landscapeBounds.height());
            _overlayDimensions = new Dimension(
                    _overlay.landscapeBounds.width(),
                    _overlay.landscapeBounds.height());
            overlayAsset = _overlay.landscapeAsset;
        }

        // Raster content is sized from the orientation's own asset, which must declare a size;
        // other assets, such as PDF, use the size of the asset given to the constructor.
        if (_asset instanceof RasterAsset)
        {
            if (overlayAsset.size == null)
                throw new IllegalArgumentException("pdfAsset size is null");

            _cropBox.set(0, 0, overlayAsset.size.width, overlayAsset.size.height);
            _assetDimensions = new Dimension(
                    overlayAsset.size.width,
                    overlayAsset.size.height);
        }
        else
        {
            _cropBox.set(0, 0, _asset.size.width, _asset.size.height);
            _assetDimensions = new Dimension(
                    _asset.size.width,
                    _asset.size.height);
        }

        // Determine the scaling factor
        if (_overlay.scalingBehavior != ScalingBehavior.NONE)
        {
            // Takes the smaller of the width and height ratios so the whole asset fits. Example:
            // an overlay of 400x300 and an asset of 800x400 give min(0.5, 0.75) = 0.5. With
            // ScalingBehavior.NONE the inherited adjuster is left as it is.
            _scalingFactorAdjuster = Math.min(
                (float) _overlayDimensions.width / _assetDimensions.width,
                (float) _overlayDimensions.height / _assetDimensions.height);
        }

        // feed renderer
        _renderer.setScalingBehavior(_overlay.scalingBehavior);
        // The renderer receives the scaling behavior, declared content size, window size and both
        // justifications; onSizeChanged later replaces the window size.
        _renderer.setContentDeclaredSize(_assetDimensions);
        _renderer.setWindowSize(_overlayDimensions);
        _renderer.setHorizontalJustification(_overlay.horizontalJustification);
        _renderer.setVerticalJustification(_overlay.verticalJustification);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        if (_useAssetScaling)
        {
            super.onSizeChanged(w, h, oldw, oldh);
            return;
        }

        // The real view size replaces the constructor's bounds for both the screen rect and the
        // renderer window.
        _screenRect.set(0, 0, w, h);
        _renderer.setWindowSize(new Dimension(w, h));

        DpsLog.v(DpsLogCategory.PDF, "ImageOverlayView.onSizeChanged(overlay=%b) _screenRect(%d, %d, %d, %d)",
                true, _screenRect.left, _screenRect.top, _screenRect.right, _screenRect.bottom);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        if (_useAssetScaling)
        {
            super.onDraw(canvas);
            return;
        }

        // A newly posted bitmap becomes the canvas bitmap, and the previous canvas bitmap is
        // released before it is replaced.
        if (_postedBitmap != null)
        {
            if (_canvasBitmap != null)
            {
                _canvasBitmap.release();
                _canvasBitmap = null;
            }
            _canvasBitmap = _postedBitmap;
            _postedBitmap = null;
        }

        // If viewport is scalable this means we will use scaling
        if (_renderer.isViewportScalable())
        {
            // On the zoomable path, the canvas is drawn only with a bitmap that has a non-empty
            // viewport and was rendered at the current scaling factor, and only while that factor
            // differs from the anchor factor; any other case blanks the canvas.
            if (_canvasBitmap == null || _canvasBitmap.getViewport() == null ||
                _canvasBitmap.getViewport().isEmpty() || _scalingFactor == _anchorScalingFactor ||
                _canvasBitmap.getScalingFactor() != _scalingFactor)
            {
                // No bitmap matching the current zoom, therefore blank out canvas.
                canvas.drawColor(0x00000000);
                return;
            }

            updateRects(_canvasBitmap.getViewport());
            // The whole bitmap is stretched into the rectangle that updateRects computed from the
            // bitmap's viewport.
            canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
        }
        else
        {
            // Use crop box dimension of viewport
            updateRects(_canvasBitmap == null ? _currentViewport : _canvasBitmap.getViewport());

            // Visible background colour
            paintBackgroundColor(canvas, _overlayRect, _overlay.backgroundColor);

            // Here the current viewport clamps the placement when no bitmap exists, and the
            // overlay background colour has already filled the area outside the overlay rectangle;
            // without a bitmap, clipping to the bitmap rectangle makes drawColor fill only that
            // rectangle with the PDF background colour.
            if (_canvasBitmap != null && _canvasBitmap.getBitmap() != null)
            {
                // there is a canvasBitmap to paint
                canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
            }
            else
            {
                // set the clipping rectangle
                canvas.clipRect(_canvasBitmapRect, Region.Op.INTERSECT);

                // Without a bitmap, the bitmap rectangle
                // is filled with pdfBackgroundColor.
                canvas.drawColor(_overlay.pdfBackgroundColor);
            }
        }
    }

    /**
     * Four band rectangles and a paint, allocated once with the view and reused on every draw.
     */
    private class Background
    {
        public final Rect above = new Rect();
        public final Rect bottom = new Rect();
        public final Rect left = new Rect();
        public final Rect right = new Rect();
        public final Paint paint = new Paint();
    }

    private final Background _background = new Background();

    private void paintBackgroundColor(Canvas canvas, Rect bitmapDst, int color)
    {
        // Splits the canvas into bands around bitmapDst: full-width strips above and below it, and
        // side strips between its top and bottom. Example: a canvas of 1000x800 and bitmapDst
        // (100, 50, 900, 750) give above (0,0,1000,50), bottom (0,750,1000,800), left
        // (0,50,100,750) and right (900,50,1000,750); a band with no area, as when bitmapDst
        // touches that edge, is skipped.
        _background.above.set(0, 0, canvas.getWidth(), bitmapDst.top);
        _background.bottom.set(0, bitmapDst.bottom, canvas.getWidth(), canvas.getHeight());
        _background.left.set(0, bitmapDst.top, bitmapDst.left, bitmapDst.bottom);
        _background.right.set(bitmapDst.right, bitmapDst.top, canvas.getWidth(), bitmapDst.bottom);

        _background.paint.setColor(color);
        if (!_background.above.isEmpty())
            canvas.drawRect(_background.above, _background.paint);
        if (!_background.left.isEmpty())
            canvas.drawRect(_background.left, _background.paint);
        if (!_background.right.isEmpty())
            canvas.drawRect(_background.right, _background.paint);
        if (!_background.bottom.isEmpty())
            canvas.drawRect(_background.bottom, _background.paint);
    }

    private void updateRects(Rect dirtyRect)
    {
        // Compute the overlay rectangle and the bitmap destination rectangle,
        // using the dirty rectangle to clamp the top-left corner.

        // what size is the bitmap rect
        Rect rect = null;
        // A PDF bitmap's own crop box, when present and non-empty, replaces the template crop box
        // and stays in _cropBox for later draws.
        if (_canvasBitmap instanceof RefCountedPdfBitmap &&
            _canvasBitmap.getBitmap() != null)
        {
            rect = ((RefCountedPdfBitmap) _canvasBitmap).getCropBox();
        }

        if (rect != null && !rect.isEmpty())
        {
            _cropBox.set(rect);
        }

        // The overlay rectangle is computed from the screen size, crop box size, scaling behavior,
        // current scaling factor and both justifications.
        _overlayRect.set(
                PdfUtils.calculateOverlayRect(
                        new Dimension(_screenRect.width(), _screenRect.height()),
                        new Dimension(_cropBox.width(), _cropBox.height()),
                        _overlay.scalingBehavior,
                        _scalingFactor,
                        _overlay.verticalJustification,
                        _overlay.horizontalJustification));

        // Adjust left and top using dirty rectangle
        int left = _overlayRect.left;
        int top = _overlayRect.top;
        // The top-left corner is moved no further up or left than the dirty rectangle's corner.
        // Example: an overlay left of -20 with a dirty left of 0 becomes 0; a null or empty dirty
        // rectangle leaves the corner unchanged.
        if (dirtyRect != null && !dirtyRect.isEmpty())
        {
            left = Math.max(left, dirtyRect.left);
            top = Math.max(top, dirtyRect.top);
        }

        // Bitmap destination rectangle: the bitmap's own size for a scalable PDF viewport
        // with a bitmap, otherwise the size of _overlayRect.
        if (_asset instanceof PdfAsset && _renderer.isViewportScalable() &&
            _canvasBitmap != null && _canvasBitmap.getBitmap() != null)
        {
            _canvasBitmapRect.set(
                    left,
                    top,
                    left + _canvasBitmap.getBitmap().getWidth(),
                    top + _canvasBitmap.getBitmap().getHeight());
        }
        else
        {
            _canvasBitmapRect.set(
                    left,
                    top,
                    left + _overlayRect.width(),
                    top + _overlayRect.height());
        }

        // With isomorphic scaling, equal overlay and asset sizes, and a crop box within 3 pixels
        // of the asset size, each bitmap edge within 3 pixels of the matching screen edge snaps to
        // it. Example: a right edge of 398 against a screen right of 400 becomes 400. The overlay
        // rect then copies the bitmap rect, so the background bands cover only what the bitmap
        // leaves uncovered.
        if (_overlay.scalingBehavior == ScalingBehavior.ISOMORPHIC &&
            _overlayDimensions.equals(_assetDimensions) && // no need to scale
            Math.abs(_assetDimensions.width - _cropBox.width()) < 3 && // crop box within 3 pixels of the asset size
            Math.abs(_assetDimensions.height - _cropBox.height()) < 3)
        {
            _canvasBitmapRect.left = Math.abs(_canvasBitmapRect.left - _screenRect.left) < 3 ? _screenRect.left : _canvasBitmapRect.left;
            _canvasBitmapRect.top = Math.abs(_canvasBitmapRect.top - _screenRect.top) < 3 ? _screenRect.top : _canvasBitmapRect.top;
            _canvasBitmapRect.right = Math.abs(_canvasBitmapRect.right - _screenRect.right) < 3 ? _screenRect.right : _canvasBitmapRect.right;
            _canvasBitmapRect.bottom = Math.abs(_canvasBitmapRect.bottom - _screenRect.bottom) < 3 ? _screenRect.bottom : _canvasBitmapRect.bottom;

            // when we have calculated isomorphic scaling behavior and our bitmap
            // comes close to these dimensions we just use the rectangle
            // for drawing the bitmap.
            _overlayRect.set(_canvasBitmapRect);
        }
    }

    @Override
    public ImageOverlay getData() { return _overlay; }

    @Override
    public Article getArticle() { return _article; }
}
