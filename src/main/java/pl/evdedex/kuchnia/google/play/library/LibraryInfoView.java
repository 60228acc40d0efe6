/*
 * Shows two optional info texts whose HTML links report their URL to a listener instead of opening
 * it. After inflation each text view, if present in the layout, gets its string resource parsed as
 * HTML. Each URL span is swapped for a clickable span that forwards the URL to the current
 * OnLinkClickListener and draws without an underline.
 */
package pl.evdedex.kuchnia.google.play.library;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.evdedex.kuchnia.google.play.R;

public class LibraryInfoView extends LinearLayout {


  /**
   * Read when a link is clicked, not when the text is built, so a listener set after inflation
   * still receives clicks. When it is null, clicks are ignored.
   */
  private OnLinkClickListener _onLinkClickListener;


  public LibraryInfoView(Context context) {
    super(context);
  }

  public LibraryInfoView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public LibraryInfoView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }


  /**
   * Receives the href of the link that was clicked.
   */
  public static interface OnLinkClickListener {
    public void onClick(String url);
  }

  public void setOnLinkClickListener(OnLinkClickListener listener) {
    _onLinkClickListener = listener;
  }


  private TextView _signInTextView;
  private TextView _learnMoreTextView;


  @Override
  protected void onFinishInflate() {
    // Either text view may be missing from the layout; each is set up only if found.
    _signInTextView = (TextView)findViewById(R.id.infobox_signin_tv);
    if (_signInTextView != null) {
      // Link movement is needed for clickable spans in a TextView to receive taps.
      _signInTextView.setMovementMethod(LinkMovementMethod.getInstance());
      String info = this.getResources().getString(R.string.infobox_signin_info);
      setTextViewHTML(_signInTextView, info);
    }

    _learnMoreTextView = (TextView)findViewById(R.id.infobox_learnmore_tv);
    if (_learnMoreTextView != null) {
      _learnMoreTextView.setMovementMethod(LinkMovementMethod.getInstance());
      String info = this.getResources().getString(R.string.infobox_learnmore_info);
      setTextViewHTML(_learnMoreTextView, info);
    }

  }


  /**
   * Html.fromHtml turns anchor tags into URLSpans. They are copied into a mutable builder so the
   * spans can be replaced.
   */
  protected void setTextViewHTML(TextView textView, String html) {
    CharSequence stringSequence = Html.fromHtml(html);
    SpannableStringBuilder newStringBuilder = new SpannableStringBuilder(stringSequence);
    // These are collected before the loop, so the spans added while replacing do not affect the
    // iteration.
    URLSpan[] urls = newStringBuilder.getSpans(0, stringSequence.length(), URLSpan.class);
    for(final URLSpan span : urls) {
      makeLinkClickable(newStringBuilder, span);
    }
    textView.setText(newStringBuilder);
  }

  /**
   * Replaces one URL span in place, with the same range and flags, by a span that calls the
   * listener rather than opening the URL.
   */
  protected void makeLinkClickable(SpannableStringBuilder stringSequence, final URLSpan span) {
    int start = stringSequence.getSpanStart(span);
    int end = stringSequence.getSpanEnd(span);
    int flags = stringSequence.getSpanFlags(span);
    ClickableSpan clickable = new ClickableSpan() {
      @Override
      public void onClick(View v)
        {
          if (_onLinkClickListener != null) {
            _onLinkClickListener.onClick(span.getURL());
          }
        }
      @Override
      public void updateDrawState(TextPaint ds)
        {
          super.updateDrawState(ds);
          // The inherited link colour is kept, but the underline is turned off.
          ds.setUnderlineText(false);
        }
    };
    stringSequence.setSpan(clickable, start, end, flags);
    // The original span is removed so that a click does not also trigger its default URL handling.
    stringSequence.removeSpan(span);
  }



}
