/*
 * A ListView that lays folio covers out in rows, choosing the column count from the measured width
 * in dp and the device orientation. Above the covers it can show an entitlement banner, followed
 * by a padding header. Its constructors inject dependencies first, then read the spacing
 * attributes and add the headers. setAdapter hands the spacing to a CoverAdapter, and onMeasure
 * picks the column count. While attached to a window, it listens to the library model and toggles
 * the banner when a sign-in change alters whether the banner may show.
 */
package pl.evdedex.kuchnia.google.play.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;

import javax.inject.Inject;

import pl.evdedex.kuchnia.google.play.MainApplication;
import pl.evdedex.kuchnia.google.play.R;
import pl.evdedex.kuchnia.google.play.configuration.SettingsService;
import pl.evdedex.kuchnia.google.play.library.model.LibraryModel;
import pl.evdedex.kuchnia.google.play.model.Orientation;
import pl.evdedex.kuchnia.google.play.model.PropertyChange;
import pl.evdedex.kuchnia.google.play.signal.Signal;
import pl.evdedex.kuchnia.google.play.utils.AssetUtils;
import pl.evdedex.kuchnia.google.play.utils.DeviceUtils;

/**
 * A view that display a collection of folios
 */
public class CoverGridView extends ListView {
  private int _verticalSpacing = 0;
  private int _horizontalSpacing = 0;

  @Inject DeviceUtils _deviceUtils;
  @Inject SettingsService _settingsService;
  @Inject LibraryModel _libraryModel;
  @Inject AssetUtils _assetUtils;
  /**
   * Pixels per dp along x, computed as xdpi / 160: at 320 xdpi it is 2, so a 1080 px width
   * measures as 540 dp.
   */
  private float _dpiMultiplier;
  private CoverAdapter _adapter;
  private EntitlementBannerView _entitlementBanner;
  private AttributeSet _attrs;
  private Context _context;
  /**
   * Boxed and checked for null; canShowEntitlementBanner treats null like false, meaning the
   * banner is not auto-hidden.
   */
  private Boolean _bannerAutoHide;
  private boolean _bannerAvailable = false;
  private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler =
    new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
      @Override
      public void onDispatch(List<PropertyChange<LibraryModel>> data) {
        for (PropertyChange<LibraryModel> item : data) {
          // Acts only when isSignedIn changed and the wanted visibility differs from the current
          // one; when no banner is configured, both sides are false, so the never-created banner
          // is not touched.
          if (item.getPropertyName().equals("isSignedIn") && canShowEntitlementBanner() != isShowingEntitlementBanner()) {
            // The posted toggle runs on the UI thread and reads the visibility at that moment,
            // flipping whatever state the banner is in then.
            post(new Runnable() {
              @Override
              public void run() {
                if (isShowingEntitlementBanner()) {
                  _entitlementBanner.setVisibility(GONE);
                } else {
                  _entitlementBanner.setVisibility(VISIBLE);
                }
              }
            });
          }
        }
      }
    };

  public CoverGridView(final Context context, final AttributeSet attrs) {
    super(context, attrs);

    ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

    _context = context;
    _attrs = attrs;
    // processAttributes must run after injection, because it reads _settingsService and
    // _assetUtils.
    processAttributes();

    _dpiMultiplier = getResources().getDisplayMetrics().xdpi / 160.0f;
  }

  public CoverGridView(final Context context, final AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

    _context = context;
    _attrs = attrs;
    processAttributes();

    _dpiMultiplier = getResources().getDisplayMetrics().xdpi / 160.0f;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Subscribing only while attached, and removing the handler on detach, keeps the model's
    // signal from holding on to a detached view.
    _libraryModel.getChangedSignal().add(_changeHandler);
  }

  @Override
  protected void onDetachedFromWindow() {
    _libraryModel.getChangedSignal().remove(_changeHandler);
    super.onDetachedFromWindow();
  }

  private void processAttributes() {
    _bannerAutoHide = _settingsService.getBoolean("AutoHideEntitlementBanner");
    _bannerAvailable = _assetUtils.evaluateBannerAvailability();

    // Spacing is read before addHeaders, because the padding header takes its height from
    // _verticalSpacing; missing attributes default to 0.
    TypedArray a = _context.obtainStyledAttributes(_attrs, R.styleable.CoverGridView);

    _horizontalSpacing = a.getDimensionPixelOffset(R.styleable.CoverGridView_android_horizontalSpacing, 0);
    _verticalSpacing = a.getDimensionPixelOffset(R.styleable.CoverGridView_android_verticalSpacing, 0);

    addHeaders();

    a.recycle();
  }

  @Override
  public void setAdapter(ListAdapter adapter) {
    // Only a CoverAdapter is accepted; any other adapter, including null, is ignored and the
    // current one stays. Spacing is handed over before the adapter is set so the first rows are
    // built with it.
    if (adapter instanceof CoverAdapter) {
      ((CoverAdapter) adapter).setSpacing(_horizontalSpacing, _verticalSpacing);
      super.setAdapter(adapter);
      _adapter = (CoverAdapter) adapter;
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    // Width in dp decides the columns: a portrait 540 dp view falls between 512 and 1024 and gets
    // 3 columns, while a landscape 960 dp view falls between 700 and 1024 and gets 5.
    float widthDp = getMeasuredWidth() / _dpiMultiplier;

    if (_adapter != null) {
      if (_deviceUtils.getCurrentOrientation() == Orientation.PORTRAIT) {
        if (widthDp < 300) {
          _adapter.setNumColumns(1);
        } else if (widthDp < 512) {
          _adapter.setNumColumns(2);
        } else if (widthDp < 1024) {
          _adapter.setNumColumns(3);
        } else {
          _adapter.setNumColumns(4);
        }
      } else {
        if (widthDp < 400) {
          _adapter.setNumColumns(2);
        } else if (widthDp < 500) {
          _adapter.setNumColumns(3);
        } else if (widthDp < 700) {
          _adapter.setNumColumns(4);
        } else if (widthDp < 1024) {
          _adapter.setNumColumns(5);
        } else {
          _adapter.setNumColumns(6);
        }
      }
    }
  }

  private void addHeaders() {
    addEntitlementBanner();

    // Add padding header
    View paddingHeader = new View(getContext());
    // Headers appear in the order they are added, so the banner sits above this spacer, which is
    // as tall as the vertical spacing.
    paddingHeader.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, _verticalSpacing));
    addHeaderView(paddingHeader);
  }

  private void addEntitlementBanner() {
    if (entitlementBannerConfigured()) {
      LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View entitlementHeader = inflater.inflate(R.layout.cover_grid_entitlement_banner, null);
      _entitlementBanner = (EntitlementBannerView)entitlementHeader.findViewById(R.id.bannerView);
      // The banner is added hidden and shown only if it is currently allowed; when it is not
      // configured, no banner header exists and _entitlementBanner stays null.
      _entitlementBanner.setVisibility(View.GONE);
      addHeaderView(entitlementHeader);

      if (canShowEntitlementBanner()) {
        _entitlementBanner.setVisibility(View.VISIBLE);
      }
    }
  }

  private boolean canShowEntitlementBanner() {
    // Shown when configured and either the user is not signed in or auto-hide is off or unset; a
    // signed-in user with auto-hide true does not see it.
    return entitlementBannerConfigured() &&
           (!_libraryModel.isSignedIn() || _bannerAutoHide == null || !_bannerAutoHide);
  }

  private boolean entitlementBannerConfigured() {
    return _bannerAvailable && !_settingsService.isAdobeContentViewer();
  }

  private boolean isShowingEntitlementBanner() {
    // The configured check comes first, so _entitlementBanner is dereferenced only when it was
    // created.
    return entitlementBannerConfigured() && _entitlementBanner.getVisibility() != GONE;
  }
}
