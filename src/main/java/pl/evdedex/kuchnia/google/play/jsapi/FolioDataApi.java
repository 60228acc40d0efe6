/*
 * Answers JavaScript queries about the folio currently held by FolioViewModel: article counts,
 * metadata for an article relative to the focused one, and the current article and page position.
 * Replies are nested under "update" with "status" and the caller's "callbackId" and go out through
 * sendUpdate. Status 1 means success, and 0 adds errorCode and errorMessage. With no current
 * folio, calls get no reply at all.
 */
package pl.evdedex.kuchnia.google.play.jsapi;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;
import pl.evdedex.kuchnia.google.play.foliomodel.LayoutType;
import pl.evdedex.kuchnia.google.play.folioview.controller.FolioViewUtils;
import pl.evdedex.kuchnia.google.play.folioview.model.FolioViewModel;
import pl.evdedex.kuchnia.google.play.model.Article;
import pl.evdedex.kuchnia.google.play.model.Folio;

@Singleton
public class FolioDataApi extends JsApiService {

	@Inject
	FolioDataApi(FolioViewModel folioViewModel, FolioViewUtils folioViewUtils) {
		_folioViewModel = folioViewModel;
		_folioViewUtils = folioViewUtils;
	}

	private FolioViewModel _folioViewModel;
	private FolioViewUtils _folioViewUtils;
	
	
	@Override
	public String getName() {
		return "folioDataService";
	}
	
	@Override
	protected JSONObject getInitJson() {
		JSONObject initJSON = null;
		try {
			initJSON = new JSONObject();
			JSONObject updateJSON = new JSONObject();

			initJSON.put("path", getName());
			Folio folio = _folioViewModel.getCurrentFolio();
			if (folio != null) {
				// Sections are not tracked separately, so the section total equals the folio
				// total.
				updateJSON.put("totalArticlesInFolio", folio.getArticles().size());
				updateJSON.put("totalArticlesInSection", folio.getArticles().size());

			}
			initJSON.put("update", updateJSON);
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			initJSON = null;
		}
		return initJSON;
	}

	@Override
	protected void call(JsApiAction action) {
		try {
			String method = action.data.getString("method");
			// optInt yields 0 when callbackId is absent, so such replies carry callbackId 0.
			int callbackId = action.data.optInt("callbackId");

			Folio folio = _folioViewModel.getCurrentFolio();
			if (folio != null) {
				if (method.equals(FolioDataMethod.GET_TOTAL_ARTICLES_IN_SECTION)) {
					JSONObject data = new JSONObject();

					data.put("totalArticlesInSection", folio.getArticles().size());
					sendSuccessUpdate(data,callbackId);

				} else if (method.equals(FolioDataMethod.GET_ARTICLE_META_DATA)) {
					// A missing relativeIndex becomes 0, which is the focused article itself.
					int relativeIndex = action.data.optInt("relativeIndex");
					sendArticleMetadata(folio,relativeIndex ,callbackId);
				} else if (method.equals(FolioDataMethod.GET_ARTICLE_POSITION)) {
					sendCurrentArticlePosition(folio, callbackId);
				}
				else {
					DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer: %s",method);
				}
			}




		}
		catch (JSONException e){
			DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
		}
	}

	private class FolioDataMethod {
		public static final String GET_TOTAL_ARTICLES_IN_SECTION = "getTotalArticlesInSection";
		public static final String GET_ARTICLE_META_DATA = "getArticleMetaData";
		public static final String GET_ARTICLE_POSITION = "getArticlePosition";
	}
	

	private void sendCurrentArticlePosition(Folio folio, int callbackId) throws JSONException {
		JSONObject data = new JSONObject();
		// The folio's focus index is used as the index into its article list and is also reported
		// as the section index, while the page number is the focused article's own focus index.
		int currentArticleIndex = folio.getScrollPosition().getFocusIndex();
		Article currentArticle = folio.getArticles().get(currentArticleIndex);
		data.put("currentIndexInFolio", currentArticleIndex);
		data.put("currentIndexInSection", currentArticleIndex);
		
		data.put("currentPageNumber", currentArticle.getScrollPosition().getFocusIndex());
		data.put("totalPageCount", _folioViewUtils.getCurrentArticleNumberOfPages(currentArticle));
		sendSuccessUpdate(data, callbackId);
	}

	private void sendArticleMetadata(Folio folio, int relativeIndex, int callbackId) throws JSONException {
		int focusIndex = folio.getScrollPosition().getFocusIndex();
		// Right binding reverses direction. With focus 4 and relativeIndex 1, left binding gives 5
		// and right binding gives 3.
		int metadataIndex = folio.isRightBinding() ?  (focusIndex -relativeIndex) : (focusIndex + relativeIndex);
		if ((metadataIndex) < 0 ||
				(metadataIndex) >= folio.getArticles().size()) {

			sendErrorUpdate(callbackId, FolioDataError.NO_VALID_DATA);
		} else {
			Article metadataArticle = folio.getArticles().get(metadataIndex);
			// Metadata is only available once the article's manifest is loaded, otherwise an error
			// reply is sent.
			if (metadataArticle.isArticleManifestLoaded()) {
				JSONObject data = new JSONObject();
				data.put("title", metadataArticle.getTitle());
				data.put("description", metadataArticle.getDescription());
				data.put("author", metadataArticle.getAuthor());
				data.put("kicker", metadataArticle.getKicker());
				data.put("articleTOCPreviewURL", metadataArticle.getTocThumbnail());
				data.put("isHorizontalSwipeOnly",
						_folioViewUtils.getCurrentArticleLayoutPolicy(metadataArticle) == LayoutType.HORIZONTAL);
				data.put("hasFreePreview",false);
				sendSuccessUpdate(data, callbackId);
			} else {
				sendErrorUpdate(callbackId, FolioDataError.ARTICLE_NOT_DOWNLOADED);
			}
		}
	}

	/**
	 * The ordinal is sent as errorCode (NO_VALID_DATA 0, ARTICLE_NOT_DOWNLOADED 1), so reordering
	 * the constants changes the codes JavaScript sees.
	 */
	private enum FolioDataError {
		NO_VALID_DATA("Relative index value is not in range"),
		ARTICLE_NOT_DOWNLOADED("Requested Article is not downloaded");
		String _errorMessage;

		FolioDataError(String errorMessage) {
			_errorMessage = errorMessage;
		}

		@Override
		public String toString() {
			return _errorMessage;
		}
	}

	/**
	 * status and callbackId are written into the caller's data object, which is then nested under
	 * "update".
	 */
	private void sendSuccessUpdate(JSONObject data, int callbackID) throws JSONException {
		JSONObject updateJSON = new JSONObject();
		data.put("status", 1);
		data.put("callbackId", callbackID);
		updateJSON.put("update", data);
		sendUpdate(updateJSON);
	}

	private void sendErrorUpdate(int callbackID, FolioDataError error) throws JSONException {
		JSONObject updateJSON = new JSONObject();
		JSONObject data = new JSONObject();
		data.put("status", 0);
		data.put("callbackId", callbackID);
		data.put("errorCode", error.ordinal());
		data.put("errorMessage", error.toString());
		updateJSON.put("update", data);
		sendUpdate(updateJSON);
	}
}
