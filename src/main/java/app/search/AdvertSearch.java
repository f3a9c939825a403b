/*
 * Submits the stored advert search form through the account and accepts the reply only if it has a
 * headline row. It then reads the page links to get the result context id and the highest page
 * number. search() resets that page state and builds searchPageUrl before handing the same HTML to
 * parseResults. parseResults then fills results or records the page's error notice. Afterwards,
 * callers read hasError, hasMorePages, heading and results.
 */
package app.search;

import android.content.Context;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jav.apps.romeolive2.R;

import app.contact.FetchResult;
import app.contact.SearchResult;
import app.util.FormField;
import app.util.HtmlUtils;
import app.core.Account;

/**
 * Runs an advert search and reads the result pages.
 */
public final class AdvertSearch {

	static Pattern errorPattern = Pattern.compile("img src.*?error\\.png.*?>(.*?)</div>", Pattern.DOTALL
			| Pattern.CASE_INSENSITIVE);
	/**
	 * Each match gives four groups from a view link followed by a setcard link: advert id, advert
	 * title, set id and set name.
	 */
	static Pattern resultPattern = Pattern.compile(
			"<a href=.*?market/view\\.php\\?id=([0-9]+).*?>(.*?)</a>.*?<a href=.*?setcard/index.*?set=([0-9]+).*?>(.*?)</a",
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	static Pattern headlinePattern = Pattern.compile("<tr class=\"headerHeadline\">(.*?)</td>");
	/**
	 * Group 1 is the whole href and group 2 its resultPage number.
	 */
	static Pattern pageLinkPattern = Pattern.compile("<a href=\"([^>]*?resultPage=([0-9]+).*?)\"");

	public Integer currentPage = 0;
	private Integer pageCount = 0;
	public String heading = "";
	public String errorMessage = null;

	public String searchPageUrl = null;

	public ArrayList<SearchResult> results = new ArrayList<SearchResult>();
	public Account client;
	private ArrayList<FormField> searchParams = null;

	public AdvertSearch(Account client, ArrayList<FormField> params) {
		this.client = client;
		this.searchParams = params;
	}

	public final boolean hasError() {
		return errorMessage != null;
	}

	public final boolean hasMorePages() {
		// After search, currentPage is 1, so with links up to page 3 this holds until currentPage
		// reaches 3.
		return currentPage < pageCount && client.isLoggedIn();
	}

	public final FetchResult search(Context context) throws InterruptedIOException {
		// The list is emptied only here; parseResults appends to it.
		results.clear();
		String html = client.fetchHtml(context, "search/?searchType=advert&action=execute", searchParams);
		boolean ok = false;
		if (html != null) {
			// A headline row marks a proper result page
			Matcher matcher = headlinePattern.matcher(html);
			if (matcher.find()) {
				heading = HtmlUtils.cleanText(matcher.group(1));
				ok = true;
			}

			if (ok) {
				// Setup
				matcher = pageLinkPattern.matcher(html);
				pageCount = 1;
				currentPage = 1;
				searchPageUrl = null;
				int searchContextId = 0;
				while (matcher.find()) {
					// The first page link contains the search context id
					if (searchPageUrl == null) {
						// A zero searchResultId on the first link fails the whole page, since no
						// searchPageUrl can be built without it.
						searchContextId = HtmlUtils.getIntParam(matcher.group(1), "searchResultId");
						if (searchContextId == 0) {
							ok = false;
							break;
						}
						searchPageUrl = "search/?action=showPage&searchType=advert&searchResultId="
								+ searchContextId;
					}

					// Links to pages 2, 3 and 2 leave pageCount at 3; a page without links keeps
					// 1.
					int pageNo = HtmlUtils.toInt(matcher.group(2));
					if (pageNo > pageCount) {
						pageCount = pageNo;
					}
				}
				if (ok) {
					HtmlUtils.log(this, "pages in result: " + pageCount);
					HtmlUtils.log(this, "searchpage url : " + searchPageUrl);
				}
			}
		}

		if (!ok) {
			// A null reply means nothing was fetched; otherwise the reply lacked the expected
			// structure.
			errorMessage = context.getString(html == null ? R.string.error_noromeo : R.string.error_html);
		}
		return (ok ? parseResults(context, html) : FetchResult.LOADERROR);
	}

	public FetchResult parseResults(Context context, String html) {

		FetchResult result = FetchResult.OK;
		if (client.isLoggedIn() && html != null) {

			errorMessage = null;
			// The error regex runs only when the icon is present; the result is SEARCHTIMEDOUT
			// even if no notice text matches, leaving errorMessage null.
			if (html.contains("<img src=\"/img/24/error.png\"")) {
				Matcher m = errorPattern.matcher(html);
				if (m.find()) {
					errorMessage = HtmlUtils.cleanText(m.group(1).replace("\t", ""));
				}
				result = FetchResult.SEARCHTIMEDOUT;
			} else {
				Matcher m = resultPattern.matcher(html);
				while (m.find()) {
					SearchResult advert = new SearchResult(HtmlUtils.toInt(m.group(1)), HtmlUtils.cleanText(m.group(2)));
					advert.setSetInfo(HtmlUtils.toInt(m.group(3)), HtmlUtils.cleanText(m.group(4)));
					results.add(advert);
				}
			}
		} else {
			// With HTML present, reaching here means the account is logged out; the result is
			// LOGGEDOUT either way.
			errorMessage = context.getString(html == null ? R.string.error_noromeo : R.string.error_html);
			result = FetchResult.LOGGEDOUT;
		}
		return result;
	}
}
