package app.search;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.binding.TagList;
import app.contact.FetchResult;
import app.util.FormEncoder;
import app.util.FormField;
import app.util.HtmlUtils;
import app.core.Account;

/**
 * The PagedSearch class processes results' pages and formats individual items out of them.
 *
 */
public abstract class PagedSearch<T> {

	/**
	 * Reset at the start of every parse, so early returns leave it false.
	 */
	protected boolean onMainPage;

	protected static String basePath = "search/index.php?";

	/** Error notice on the page */
	static Pattern errorPattern = Pattern.compile("img src.*?error\\.png.*?>(.*?)</div>",
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	static Pattern infoPattern = Pattern.compile("img src.*?information\\.png.*?>(.*?)</div>",
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Group 1 is the heading. Group 2 is the rest of the page after the payment link, up to the
	 * body end.
	 */
	static Pattern messagePattern = Pattern.compile(
			"<h1>(.*?)</h1>.*?payment/index\\.php\">(.*?)</body", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	/** Id of the search result */
	protected Integer searchResultId = null;
	/** currently shown page */
	protected Integer currentPage = 0;
	/** total number of pages */
	protected Integer pageCount = 0;
	/** Search type */
	protected String searchType = null;
	/** Club id, if the search is bound to a club */
	protected String clubId = null;
	protected boolean enabled = true;
	/** If the user is online */
	protected boolean online = false;
	/** Current user */
	protected String userName = "";
	/** Message shown by the page instead of results */
	protected String message = null;

	protected Runnable callback = null;
	protected ArrayList<T> items = new ArrayList<T>();
	protected Account client;

	public PagedSearch(Account client) {
		this.client = client;
	}

	public final ArrayList<T> getItems() {
		return items;
	}

	protected final void addItem(T item) {
		items.add(item);
	}

	public final boolean isOnline() {
		return online;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final boolean hasMessage() {
		return message != null;
	}

	public final String getMessage() {
		return message;
	}

	public final String getUserName() {
		return userName;
	}

	public final Integer getPageCount() {
		return pageCount;
	}

	public final void setCallback(Runnable r) {
		callback = r;
	}

	/**
	 * Load the first page of a new search result. The other result fields are populated at
	 * the same time, so they do not have to be loaded separately.
	 * 
	 * @param searchLine
	 * @throws InterruptedIOException
	 */
	public FetchResult searchByUrl(Context context, String searchLine) throws InterruptedIOException {
		HtmlUtils.log(this, "searchByURL:" + searchLine);
		if (!client.isLoggedIn()) {
			return FetchResult.LOGGEDOUT;
		}
		// Passes restart as true, so search id, type, club and page count are read again from this
		// page.
		return parseReader(context, client.openReader(basePath + searchLine), true);
	}
	
	public FetchResult searchByPost(Context context, String searchLine, ArrayList<FormField> formFields) {
		FormEncoder.prepare(formFields);
		HtmlUtils.log(this, "searchByPOST:" + searchLine + ", " + formFields.toString());
		if (!client.isLoggedIn()) {
			return FetchResult.LOGGEDOUT;
		}
		return parseReader(context, client.postReader(basePath + searchLine, FormEncoder.encode(formFields).getBody()), true);
	}

	/**
	 * Check if there are more pages left.
	 */
	public final boolean hasNextPage() {
		// Login is checked too, so paging stops once the session ends.
		return currentPage < pageCount && client.isLoggedIn();
	}

	/**
	 * Fetch the next page.
	 * 
	 * @throws InterruptedIOException
	 */
	public final FetchResult nextPage(Context context) throws InterruptedIOException {
		if (!hasNextPage()) {
			return FetchResult.NOTHINGTHERE;
		}
		// Incremented before building the URL so the next page is requested. It is rolled back on
		// any non-OK result, so a retry asks for the same page again.
		currentPage++;
		StringBuilder searchLine = new StringBuilder();
		searchLine.append(basePath);
		searchLine.append("action=showPage");
		searchLine.append("&searchType=").append(searchType);
		searchLine.append("&searchResultId=").append(searchResultId);
		searchLine.append("&resultPage=").append(currentPage);
		if (clubId != null) {
			searchLine.append("&clubid=").append(clubId);
		}

		// Passes restart as false, so the search state read from the first page is kept.
		FetchResult result = parseReader(context, client.openReader(searchLine.toString()), false);
		if (result != FetchResult.OK) {
			currentPage--;
		}
		return result;
	}

	/** Parse the reader and divide up the result into items */
	public FetchResult parseReader(Context context, BufferedReader reader, boolean restart) {
		onMainPage = false;
		message = null;
		if (reader == null) {
			return FetchResult.LOADERROR;
		}
		// Reads only up to the first table end. The rest of the stream is left for parseItems.
		String htmlInput = client.readUntil(reader, "</table>");
		if (htmlInput == null) {
			HtmlUtils.closeQuietly(reader);
			return FetchResult.LOADERROR;
		}

		if (!client.isValidPage(htmlInput, "[stream]")) {
			HtmlUtils.closeQuietly(reader);
			return FetchResult.LOADERROR;
		}

		// Notices on the page replace the results
		Matcher m = errorPattern.matcher(htmlInput);
		if (m.find()) {
			message = HtmlUtils.cleanText(m.group(1).replace("\t", ""));
			HtmlUtils.closeQuietly(reader);
			return FetchResult.NOTHINGTHERE;
		} else {
			m = infoPattern.matcher(htmlInput);
			if (m.find()) {
				message = HtmlUtils.cleanText(m.group(1).replace("\t", ""));
				HtmlUtils.closeQuietly(reader);
				return FetchResult.NOTHINGTHERE;
			} else {
				m = messagePattern.matcher(htmlInput);
				if (m.find()) {
					message = HtmlUtils.cleanText(m.group(1)) + "\n" + HtmlUtils.stripHtml(m.group(2));
					HtmlUtils.closeQuietly(reader);
					return FetchResult.NOTHINGTHERE;
				} else {
					onMainPage = htmlInput.contains("/index.php?page=main\">");
				}
			}
		}

		if (htmlInput.contains("<noromeo")) {
			HtmlUtils.closeQuietly(reader);
			return FetchResult.LOADERROR;
		} else {
			if (client.isLoggedOut()) {
				HtmlUtils.closeQuietly(reader);
				return FetchResult.LOGGEDOUT;
			} else if (!htmlInput.contains("<table")) {
				// No tables available
				HtmlUtils.closeQuietly(reader);
				// A page without a table has no results.
				return FetchResult.NOTHINGTHERE;
			}
		}

		// First row: the user cell. Second row: the page links in its last cell.
		if (restart) {
			try {
				// Grab current user from the page
				// Check if the user is online
				// Find header information
				TagList navRows = new TagList(htmlInput).scan("tr");
				// A missing user cell is tolerated. The user becomes blank and offline, and the
				// page links are still read.
				try {
					TagList cells = navRows.get(0).selectTags("td");
					String userNameTag = cells.get(0).toString();
					userName = HtmlUtils.cleanText(userNameTag);
					online = userNameTag.contains("settings/index.php?page=online");
				} catch (Exception e) {
					userName = "";
					online = false;
				}
				// Find the pages
				TagList links = navRows.get(1).selectTags("td").last().selectTags("a");
				// Reset before the loop. With no links this is one page with no search id or type.
				pageCount = 1;
				searchResultId = null;
				currentPage = 1;
				searchType = null;
				clubId = null;
				for (int i = 0; i < links.size(); i++) {
					String url = links.get(i).getAttribute("href");
					if (searchType == null) {
						searchType = HtmlUtils.getParam(url, "searchType");
					}
					if (searchResultId == null) {
						searchResultId = HtmlUtils.getIntParam(url, "searchResultId");
					}
					// some links do not contain the clubid
					if (clubId == null && !"".equals(HtmlUtils.getParam(url, "clubid"))) {
						clubId = HtmlUtils.getParam(url, "clubid");
					}

					Integer p = HtmlUtils.getIntParam(url, "resultPage");
					if (p > pageCount) {
						pageCount = p;
					}
				}
			} catch (Exception e) {
				HtmlUtils.closeQuietly(reader);
				// Any failure reading the navigation rows ends the parse with NOTHINGTHERE.
				return FetchResult.NOTHINGTHERE;
			}
		}

		long start_ms = System.currentTimeMillis();
		FetchResult result = parseItems(context, reader);
		HtmlUtils.log(this, "ParseTotal:" + (System.currentTimeMillis() - start_ms) + "ms");
		// Closed after parsing, whatever parseItems returned.
		HtmlUtils.closeQuietly(reader);
		return result;
	}

	/**
	 * Receives the reader positioned just after the first table.
	 */
	public abstract FetchResult parseItems(Context context, BufferedReader stream);
}
