/*
 * Lays out one row of cover views side by side, inflating one CoverView per column and keeping
 * them in a list that the layout and measure passes read by index. onMeasure must run before
 * onLayout. It splits the given width into equal cover widths, passes that width to every cover
 * and to the preview provider, and takes the row height from the tallest cover plus the vertical
 * spacing. onLayout then places each cover left to right, bottom-aligned inside that height.
 */
package pl.evdedex.kuchnia.google.play.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import pl.evdedex.kuchnia.google.play.R;
import pl.evdedex.kuchnia.google.play.foliomodel.Dimension;
import pl.evdedex.kuchnia.google.play.library.preview.FolioPreviewProvider;
import pl.evdedex.kuchnia.google.play.library.preview.PreviewLoadPriority;

public class CoverGroup extends ViewGroup {
  /**
   * Recomputed on every onMeasure and read by onLayout and getCoverWidth. It stays 0 until the
   * first measure pass.
   */
  private int _coverWidth = 0;
  private final int _paddingLeft;
  private final int _paddingRight;
  private final int _verticalSpacing;
  private final int _horizontalSpacing;
  private Dimension _coverDimension = new Dimension(0,0);

  private int _numColumns;

  private List<CoverView> _coverViews;

  private FolioPreviewProvider _previewProvider;


  public CoverGroup(Context context,
                    int numColumns,
                    int horizontalSpacing,
                    int verticalSpacing,
                    PreviewLoadPriority.PreviewLoadPriorityGenerator priorityGenerator,
                    FolioPreviewProvider previewProvider) {
    super(context);
    _numColumns = numColumns;
    _coverViews = new ArrayList<>(_numColumns);
    _previewProvider = previewProvider;
    _horizontalSpacing = horizontalSpacing;
    _verticalSpacing = verticalSpacing;
    // The side paddings reuse the horizontal spacing, so the outer margins match the gaps between
    // columns.
    _paddingLeft = horizontalSpacing;
    _paddingRight = horizontalSpacing;
    // Exactly numColumns covers are created, so getCoverView accepts indexes 0 to numColumns-1
    // only.
    for (int i = 0; i < numColumns; i ++) {
      LayoutInflater inflater = (LayoutInflater) context.getSystemService
          (Context.LAYOUT_INFLATER_SERVICE);
      CoverView coverView = (CoverView) inflater.inflate(R.layout.cover_view, null);
      coverView.setLoadPriorityGenerator(priorityGenerator);
      _coverViews.add(coverView);
      this.addView(coverView);
    }
  }

  public CoverView getCoverView(int position){
    return _coverViews.get(position);
  }

  public int getNumColumns() {
    return _numColumns;
  }

  public int getCoverWidth(){
    return _coverWidth;
  }

  @Override
  protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
    int xOffset = _paddingLeft;
    for(int j = 0; j < _numColumns; j++){
      CoverView coverView = getCoverView(j);
      // Each cover is bottom-aligned: its bottom sits _verticalSpacing above the row's bottom, so
      // shorter covers leave space above them rather than below.
      coverView.layout(xOffset,
          getMeasuredHeight() - coverView.getMeasuredHeight() - _verticalSpacing,
          xOffset + coverView.getMeasuredWidth(),
          getMeasuredHeight()-_verticalSpacing);
      // Steps by the computed cover width, not the cover's measured width; these are equal because
      // onMeasure measures each cover at exactly _coverWidth.
      xOffset += _coverWidth + _horizontalSpacing;
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int newCoverGroupWidth = MeasureSpec.getSize(widthMeasureSpec);

    // Width left after spacing between columns and the side paddings, split evenly
    _coverWidth = (newCoverGroupWidth
        - _horizontalSpacing * (_numColumns-1)
        - _paddingLeft
        - _paddingRight)/_numColumns;

    if(_coverDimension.width != _coverWidth) {
      _previewProvider.setPortraitWidthToCache(_coverWidth);
    }
    int maxHeight = 0;
    for(int i = 0 ; i < _numColumns ; i ++){
      CoverView coverView = getCoverView(i);
      coverView.setCoverWidth(_coverWidth);
      // The cover is forced to lay out again because its width may have changed even when its
      // inputs did not.
      coverView.forceLayout();
      // The width is fixed, and the height is left unspecified so each cover can report its
      // natural height for that width.
      coverView.measure(MeasureSpec.makeMeasureSpec(_coverWidth, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));
      int coverHeight = coverView.getMeasuredHeight();
      if(coverHeight > maxHeight) {
        maxHeight = coverHeight;
      }
    }

    // The spacing is added below the tallest cover, which matches the bottom offset used in
    // onLayout.
    setMeasuredDimension(newCoverGroupWidth,maxHeight+_verticalSpacing);
  }
}
