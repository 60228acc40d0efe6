/*
 * A TextView that loads its typeface from an asset font named by a styled attribute. It also
 * resolves three text colours (default, highlight and dark) from attributes, so callers can switch
 * between them without knowing the colour values. It starts in the default colour.
 */
package pl.evdedex.kuchnia.google.play.library;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import pl.evdedex.kuchnia.google.play.R;

public class CoverTextView extends TextView {

  private int _defaultColor;
  private int _highlightColor;
  private int _darkColor;

  public CoverTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    processAttributes(context, attrs);
  }

  public CoverTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    processAttributes(context, attrs);
  }

  private void processAttributes(Context context, AttributeSet attrs) {
    Resources resources = context.getResources();

    TypedArray attributesArray = context.obtainStyledAttributes(attrs, R.styleable.CoverTextView);
    String fontName = attributesArray.getString(R.styleable.CoverTextView_font);
    // Without a font attribute, it falls back to the Roboto-Regular asset.
    if (fontName == null) {
      fontName = "Roboto-Regular";
    }
    // The font file is looked up as fonts/<name>.ttf in the app assets, so the attribute value
    // must omit the folder and extension.
    Typeface typeface=Typeface.createFromAsset(context.getAssets(), "fonts/"+fontName+".ttf");
    if(typeface!=null)
    {
      setTypeface(typeface);
    }


    // Each attribute holds a colour resource id, not a colour. An app or platform colour is used
    // when the attribute is absent.
    _defaultColor = resources.getColor(
        attributesArray.getResourceId(R.styleable.CoverTextView_defaultTextColor,
            R.color.agora_green_dark));

    _highlightColor = resources.getColor(
        attributesArray.getResourceId(R.styleable.CoverTextView_highlightTextColor,
            android.R.color.holo_blue_bright));

    _darkColor = resources.getColor(
        attributesArray.getResourceId(R.styleable.CoverTextView_darkTextColor, R.color.grey));

    setDefaultColor();

    // The typed array is recycled only after all attributes have been read, because it cannot be
    // used after recycling.
    attributesArray.recycle();
  }

  public void setDefaultColor() {
    setTextColor(_defaultColor);
  }

  public void setHighlightColor() {
    setTextColor(_highlightColor);
  }

  public void setDarkColor() {
    setTextColor(_darkColor);
  }
}
