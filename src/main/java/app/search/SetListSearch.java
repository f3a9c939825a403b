package app.search;

import android.content.Context;

import java.io.BufferedReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.contact.FetchResult;
import app.contact.SetItem;
import app.util.HtmlUtils;
import app.core.Account;

public final class SetListSearch extends PagedSearch<SetItem> {

	public SetListSearch(Account client) {
		super(client);
	}

	/**
	 * Groups 1, 2 and 4 are read: set id, name and image source.
	 */
	static Pattern itemPattern = Pattern.compile(
			"<td.*?<a href=.*?set=([0-9]+).*?>(.*?)</a>.*?pix/popup\\.php/(.*?)\".*?<img src=\"(.*?)\"",
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	/** Parse the reader and divide up the result into set items */
	@Override
	public final FetchResult parseItems(Context context, BufferedReader stream) {
		// Reads the item table that follows the navigation table.
		String htmlInput = client.readUntil(stream, "</table>");
		HtmlUtils.closeQuietly(stream);
		if (htmlInput == null) {
			return FetchResult.LOADERROR;
		}
		Matcher m = itemPattern.matcher(htmlInput);
		while (m.find()) {
			int id = HtmlUtils.toInt(m.group(1));
			// The item comes from the cache by image source. The name is stored by id in the profiles.
			SetItem item = client.setItemCache.obtain(context, m.group(4));
			item.setId(id);
			String name = HtmlUtils.cleanText(m.group(2));
			client.profiles.get(context, id).setName(name);
			addItem(item);
		}
		// Items build up across pages. After the first page this is OK even when this page added
		// nothing.
		return getItems().size() == 0 ? FetchResult.NOTHINGTHERE : FetchResult.OK;
	}
}
