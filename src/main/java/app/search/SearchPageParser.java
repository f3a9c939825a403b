/*
 * Parses HTML search result pages row by row, turning each result into an update of a Contact in
 * the account's ProfileStore and a ResultItem in the paged list inherited from PagedSearch.
 * searchByUrl and searchByPost start a search through the superclass, and parseReader clears the
 * colgroup flag before delegating. parseItems pulls one "<tr" chunk at a time through readRow and
 * tells rows apart by their first cell. A result is either spread over several rows, opened by a
 * rowspan cell and closed by a five-column headline row, or fits in one simple row, either regular
 * or club style. fetchProfile reuses searchByUrl with a direct id search to refresh a single
 * profile.
 */
package app.search;

import static app.util.HtmlUtils.stripTags;

import android.content.Context;

import com.rl2code.api.impl.Enums;

import java.io.BufferedReader;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jav.apps.romeolive2.R;
import net.jav.apps.romeolive2.RomeoLive;

import app.core.Account;
import app.account.ProfileStore;
import app.binding.HtmlTag;
import app.binding.TagList;
import app.contact.Contact;
import app.contact.FetchResult;
import app.contact.ResultItem;
import app.contact.SearchResult;
import app.util.FormField;
import app.util.HtmlUtils;

public final class SearchPageParser extends PagedSearch<ResultItem> {
    static Pattern tablePattern = Pattern.compile("<table.*?>(.*?)</table.*?(<table.*)",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    static Pattern rowPattern = Pattern.compile("(<tr.*?>.*?</tr>)", Pattern.DOTALL
            | Pattern.CASE_INSENSITIVE);
    static Pattern cellOpenPattern = Pattern.compile("(<td.*?)>");
    /**
     * Greedy, so replacing its match removes everything up to and including the last non-breaking
     * space; used to cut the time info out of a status tail.
     */
    static Pattern nbspSuffixPattern = Pattern.compile(".*\u00a0");
    /**
     * Greedy, so a label such as "Photo: Beach" loses everything through the last colon, and
     * trimming leaves "Beach".
     */
    static Pattern colonSuffixPattern = Pattern.compile(".*:");
    /**
     * Captures the inner text of a distance span; callers store it as the contact's display name.
     */
    static Pattern distancePattern = Pattern
            .compile("<span class=\"distance\">(.*?)</span>");
    /**
     * Reluctant, so replaceFirst drops only the text through the first double line break; club
     * rows use it to skip their leading block.
     */
    static Pattern brBrPattern = Pattern.compile(".*?<br /><br />");
    /**
     * Reluctant, so replaceFirst drops the text through the first "<br />" only.
     */
    static Pattern brPattern = Pattern.compile(".*?<br />");
    static Pattern brSlashPattern = Pattern.compile("<br/>");
    static Pattern brSpacePattern = Pattern.compile("<br />");
    static Pattern guillemetPattern = Pattern.compile("»");
    /**
     * Captures a count of digits, commas or question marks followed by "&nbsp;" and letters, as in
     * "1,234&nbsp;km".
     */
    static Pattern countPattern = Pattern
            .compile("<span.*?>([0-9,\\?]*&nbsp;[a-zA-Z]*)");
    /**
     * Captures the text of a white-colored span, which simple rows store as the contact's extra
     * text.
     */
    static Pattern colorSpanPattern = Pattern
            .compile("<span style=\"color:#FFFFFF.*?>(.*?)</span>");

    /**
     * Rank counter for the results: starts with 50000 and is decremented with
     * each result
     */
    private int rankCounter = 50000;

    /**
     * Taken from the searchType parameter of each URL search and cleared by POST searches; when
     * true, headline images fill the visit fields and items are marked visited.
     */
    protected boolean myVisits = false;

    /**
     * Set by readRow when any consumed chunk contains "<colgroup>" and cleared at the start of
     * each parseReader call, so it describes only the last response.
     */
    private boolean colgroupSeen = false;

    /**
     * The account's profile store; every parsed contact is read from it with get and written back
     * with update.
     */
    private ProfileStore profiles;


    public SearchPageParser(Account account) {
        super(account);
        profiles = account.profiles;

    }


    public final boolean isMyVisits() {
        return myVisits;
    }

    /**
     * Refreshes one profile by its set id. Zero needs no request. A profile that is not stale and
     * already has a thumbnail is skipped before the id check, so a fresh profile 1 is not
     * invalidated. Profile 1 is only invalidated, and every other id triggers a direct id search.
     */
    public final FetchResult fetchProfile(Context context, int set) throws InterruptedIOException {
        FetchResult result;
        if (set == 0) {
            result = FetchResult.OK;
        } else if (!profiles.get(context, set).isStale() && profiles.get(context, set).hasThumb()) {
            HtmlUtils.debug(this, "skipped fetching profile " + set + ", it's quite up to date");
            result = FetchResult.OK;
        } else if (set == 1) {
            profiles.invalidate(null, 1);
            result = FetchResult.OK;
        } else {
            // The search runs the full page parse, so the profile is updated as a side effect of
            // parsing the single result.
            result = searchByUrl(context, "action=execute&searchType=direct&directMode=id&directValue=" + set);
            // An empty result invalidates the stored profile and notifies the observer so views
            // drop the old data.
            if (result == FetchResult.NOTHINGTHERE) {
                profiles.invalidate(context, set);
                client.profileObserver.onProfileChanged(context, set);
            }
            // On a load error the fetch time is set to zero and the error text is put into phone,
            // the field the parser otherwise fills with the profile's phone line, before the
            // contact is saved without an image and the observer is notified.
            if (result == FetchResult.LOADERROR) {
                Contact c = profiles.get(context, set);
                c.fetchedAt = 0L;
                c.phone = RomeoLive.getApp().getResources().getString(R.string.profile_loaderror);
                profiles.update(c, null);
                client.profileObserver.onProfileChanged(context, set);
            }
        }
        return result;
    }

    @Override
    public final FetchResult searchByUrl(Context context, String iniurl) throws InterruptedIOException {
        // Must be set before the superclass call, because parseItems reads it while that call
        // parses the page.
        myVisits = "myVisits".equals(HtmlUtils.getParam(iniurl, "searchType"));
        FetchResult result = super.searchByUrl(context, iniurl);
        // no result and no colgroup seen: we may have been logged out, so load
        // the personal list page and retry
        if (items.size() == 0 && onMainPage && !colgroupSeen) {
            HtmlUtils.warn(this, "Zero search result without colgroup, check if we still logged in");
            client.fetch(context, "main/personalList/PersonalListPage.php?show=msg");
            result = super.searchByUrl(context, iniurl);
        }
        return result;
    }

    @Override
    public final FetchResult searchByPost(Context context, String posturl,
                                          ArrayList<FormField> data) {
        // a POST always starts a new search
        myVisits = false;
        return super.searchByPost(context, posturl, data);
    }


    @Override
    public final FetchResult parseReader(Context context, BufferedReader reader, boolean partOfResponse) {
        // Cleared per response, so the retry check in searchByUrl sees only the page just parsed.
        colgroupSeen = false;
        return super.parseReader(context, reader, partOfResponse);
    }

    /**
     * Adds one cell to the note being built in target. A cell starting with a tag that contains a
     * distance span sets the display name, with "&nbsp;" removed, instead of going into the note.
     * Any other cell is stripped of tags and appended with a ", " separator when non-empty, so "a"
     * then "b" gives "a, b".
     */
    private static void appendField(Context context, Contact contact, StringBuilder target, String field) {
        boolean put = true;
        if (field.length() > 0 && field.charAt(0) == '<') {
            Matcher c = distancePattern.matcher(field);
            if (c.find()) {
                put = false;
                contact.setDisplayName(context, stripTags(c.group(1).replace(
                        "&nbsp;", "")));
            }
        }

        if (put) {
            field = stripTags(field);
            if (field.length() > 0) {
                if (target.length() != 0)
                    target.append(", ");
                target.append(field);
            }
        }
    }


    /**
     * Reads up to the next "</tr>" and returns the row from its "<tr" on. Returns null at end of
     * input or when a chunk holds no "<tr", and either case ends the loop in parseItems.
     */
    private HtmlTag readRow(BufferedReader reader) {
        String currentLine = client.readUntil(reader, "</tr>");
        int open = currentLine == null ? -1 : currentLine.indexOf("<tr");
        // Recorded before the null check, so a colgroup in the trailing chunk still counts.
        colgroupSeen |= currentLine != null && currentLine.contains(
                "<colgroup>");
        return open < 0 ? null : new HtmlTag(currentLine.substring(open));
    }

    @Override
    public final FetchResult parseItems(Context context, BufferedReader reader) {
        // Stays NOTHINGTHERE unless the item count grows past before, which is taken at entry so
        // items from earlier pages are not counted.
        FetchResult result = FetchResult.NOTHINGTHERE;
        int before = items.size();
        // inComplexRow, rowspan, target, item, set and contact carry the state of one multi-row
        // result across loop passes until its headline row adds the item and clears them.
        boolean inComplexRow = false;
        int rowspan = 0;
        StringBuilder target = new StringBuilder();
        ResultItem item = null;
        int set = 0;
        TagList cells;
        Contact contact = null;

        // Kept false while parsing; both the normal end and the parse-error exit set it back to
        // true.
        enabled = false;

        for (HtmlTag row = readRow(reader); row != null; row = readRow(reader)) {
            cells = row.selectTags("td");
            // Only the first cell decides which kind of row this is; rows without cells are
            // skipped.
            HtmlTag cell = cells == null ? null : cells.get(0);
            if (cell == null)
                continue;
            // A five-column headline cell closes a multi-row result. The item is finished only
            // when the opening row yielded a set above zero.
            if ("5".equals(cell.getAttribute("colspan")) && cell.attributesContain("headline")) {
                if (set > 0) {
                    TagList headingImage = cells.get(0).selectTags("img");
                    HtmlTag mainImage = headingImage.get(0);

                    // keep the old image to detect a change:
                    if (!myVisits) {
                        // The previous image URL is kept so that a removed or different image can
                        // be flagged for the user.
                        String oldImage = item.imageUrl;
                        if (mainImage != null) {
                            item.imageUrl = mainImage.getAttribute("src");
                            item.imageTitle = colonSuffixPattern.matcher(mainImage.getAttribute("alt")).replaceAll("").trim();
                        } else {
                            item.imageUrl = null;
                            item.imageTitle = null;
                        }
                        // mark the item if its image changed
                        if (item.imageUrl == null && oldImage != null) {
                            item.imageChanged = true;
                            item.imageSeen = false;
                        }
                        if (item.imageUrl != null && !item.imageUrl.equals(oldImage)) {
                            item.imageChanged = true;
                            item.imageSeen = false;
                        }
                    } else {
                        item.visited = true;
                        if (mainImage != null) {
                            item.visitImageUrl = mainImage.getAttribute("src");
                            item.visitImageTitle = colonSuffixPattern.matcher(mainImage.getAttribute("alt")).replaceAll("").trim();
                        } else {
                            item.visitImageUrl = null;
                            item.visitImageTitle = null;
                        }
                    }

                    // get phone, travelling and other stuff
                    TagList tvspans = cell.selectTags("span");
                    // The phone line is the first span of the headline cell, or the whole cell
                    // text when there is no span.
                    contact.phone = stripTags(tvspans.get(0) != null ? tvspans
                            .get(0).getText() : cell.getText());
                    // target holds the note fields that appendField gathered from the rows of this
                    // result.
                    contact.note = target.toString();
                    contact.fetchedAt = System.currentTimeMillis();
                    // now check if there is a travel ad included...
                    if (tvspans.get(1) != null && tvspans.get(2) != null) {
                        int sr_id = 0;
                        try {
                            String sr_url = tvspans.get(1).selectTags("a").get(0).getAttribute("href");
                            sr_id = HtmlUtils.getIntParam(sr_url, "id");
                        } catch (Exception e) {/* */}
                        String sr_headline = stripTags(tvspans.get(1).toString());

                        String distanceToMe = stripTags(tvspans.get(2).toString()).replace("«", "").replace("\u00a0", "").trim();
                        String content = "";
                        HtmlUtils.debug(this, "read another row for travel ad");
                        // The ad text sits in the first cell of the next row, so one more row is
                        // consumed here, outside the main loop.
                        HtmlTag secondRow = readRow(reader);
                        if (secondRow != null)
                            content = stripTags(secondRow.selectTags("td").get(0).getText());
                        // read missing close </tr>
                        readRow(reader);
                        SearchResult travelAd = new SearchResult(sr_id, sr_headline);
                        travelAd.setDistance(distanceToMe, true);
                        travelAd.setContent(content);
                        travelAd.setOwner(set, contact.name);
                        if (item != null)
                            item.travelAd = travelAd;
                    }
                    // Added only here, after the headline, so a multi-row result without its
                    // headline row is never listed.
                    addItem(item);
                }
                // Cleared even when set was zero, so a broken opening row does not leak into the
                // next result.
                inComplexRow = false;
                rowspan = 0;
                contact = null;
                item = null;
                set = 0;
            } else {
                // A first cell with a rowspan attribute opens a multi-row result; target is
                // emptied so notes from the previous result are not carried over.
                if (!cell.getAttribute("rowspan").equals("")) {
                    inComplexRow = true;
                    rowspan = 0;
                    target.setLength(0);
                    contact = null;

                    HtmlTag nameTag = cells.get(1).selectTags("a").get(0);

                    // The profile id is the "set" parameter of the first link in the second cell;
                    // zero leaves contact null and the following rows are ignored.
                    set = HtmlUtils.getIntParam(nameTag
                                    .getAttribute("href"),
                            "set");
                    if (set > 0) {
                        contact = profiles.get(context, set);
                        contact.setName(stripTags(nameTag
                                .getText()));
                        // The display name is cleared here so that only a distance found in this
                        // result's later rows, through appendField, sets it again.
                        contact.setDisplayName(null, null);

                        item = new ResultItem();
                        item.id = set;
                        // Ranks fall by one per result and the counter is never reset, so later
                        // pages continue below earlier ones: the first result gets 50000 and the
                        // next 49999.
                        item.rank = rankCounter--;

                        TagList names = cells.get(1).selectTags(
                                "span");
                        if (names.get(0) != null)
                            contact.extra = stripTags(names.get(0).getText());

                        TagList images = cells.get(0).selectTags("img");
                        if (images.get(0) != null)
                            profiles.update(contact, images.get(
                                    0).getAttribute("src"));
                        else
                            profiles.update(contact, null);

                        String status = stripTags(cells.get(2)
                                .getText().replace("&nbsp;.", " ")
                                .replace(".&nbsp;", "&nbsp;"));
                        int spacer = status.indexOf("\u00a0\u00a0");
                        if (spacer != -1) {
                            contact.setStatusText(status.substring(0,
                                    spacer).replace('.', '/').trim());
                            // the timed info
                            item.timeInfo = nbspSuffixPattern.matcher(
                                    status.substring(spacer))
                                    .replaceFirst("")
                                    .replace('-', ' ').trim();
                        } else {
                            contact.setStatusText(status.replace(
                                    '.', '/').trim());
                            item.timeInfo = "";
                        }
                        // The fourth cell gives the location; sensor is true when that cell shows
                        // a gpsTracked image.
                        contact.location = stripTags(cells.get(3).getText());
                        contact.sensor = cells.get(3).containsText(
                                "<img class=\"gpsTracked\"");
                    }

                } else {
                    if (inComplexRow) {
                        // first row of multi-row has alias in first cell
                        if ((++rowspan) == 1 && set > 0) {
                            // A first span without a color style means the profile is offline, and
                            // its text, minus the label through the last colon, becomes the alias.
                            // A colored span is taken as the status text, with no alias.
                            if (!cells.get(0).selectTags("span").get(0).getAttribute("style")
                                    .contains("color"))
                            {
                                contact.setOnline(Account.getContext(), Enums.ONLINE.OFFLINE);
                                contact.alias =
                                        colonSuffixPattern.matcher(
                                                stripTags(cells.get(0)
                                                        .selectTags("span").get(0).getText()))
                                                .replaceAll("").trim();
                            } else {
                                contact.status = stripTags(cells.get(0)
                                        .selectTags("span").get(0).getText());
                                contact.alias = null;
                            }
                            contact.email = stripTags(cells.get(3).getText());
                            final HtmlTag image = cells.get(4).selectTags("img")
                                    .get(0);
                            // The avatar is set only when none is known yet, so later rows cannot
                            // overwrite it.
                            if (contact.avatarUrl == null && image != null)
                                contact.avatarUrl = image.getAttribute("src");
                            appendField(context, contact, target, cells.get(1).getText());
                            appendField(context, contact, target, cells.get(2).getText());
                        } else {
                            // Later follow-up rows add their first four cells to the note, or set
                            // the display name when a cell holds a distance.
                            if (set > 0)
                                for (int i = 0; i < 4; i++)
                                    appendField(context, contact, target, cells.get(i).getText());
                        }
                    } else {
                        rowspan++;
                        // Rows with paging links, a leading three-column filler cell or the
                        // closing background image are treated as page layout and produce no
                        // result.
                        boolean pageControl = cells.get(0) != null && (cell.toString().contains(
                                "href=\"?action=showPage")
                                || cell.toString().startsWith(
                                "<td colspan=\"3\">&nbsp;")
                                || cell.toString()
                                .contains(
                                        "background:url(/v1/gemeinsam/grafiken/abschluss.gif"));
                        if (!pageControl) {
                            // Markers in the first cell's link text tell club-style rows from
                            // regular simple rows.
                            boolean club = cells.get(0).getText().contains(
                                    "&amp;page=club&amp;secure=");
                            boolean clubType3 = cells.get(0).getText().contains(
                                    "&t=3&secure=");
                            if (!club && !clubType3) {
                                // simple row HAS a set
                                if (cells.get(1) != null) {

                                    HtmlTag intoNameCell = cells.get(1).selectTags("a").get(0);
                                    int linkedSet = intoNameCell == null ? 0 :
                                            HtmlUtils.getIntParam(intoNameCell.getAttribute("href"), "set");
                                    // A name link without a set id is treated as an unknown page
                                    // layout: parsing stops, every item in the list is cleared, a
                                    // message is stored and NOTHINGTHERE is returned.
                                    if (linkedSet == 0) {
                                        HtmlUtils.warn(this, "Unknown user structure: " + cells.toString());
                                        enabled = true;
                                        HtmlUtils.closeQuietly(reader);
                                        items.clear();
                                        message = "Parse error - please check that you ENABLED picture thumbnails in search results if you are plus user!";
                                        return FetchResult.NOTHINGTHERE;
                                    }
                                    set = linkedSet;
                                    contact = profiles.get(context, set);
                                    contact.setName(stripTags(intoNameCell.getText()));
                                    // Type 10 is used for image rows and changes to 11 when a div
                                    // carries the picture as a quoted background URL in its style.
                                    contact.type = 10;

                                    final Matcher matcher = colorSpanPattern.matcher(cells.get(1).getText());
                                    if (matcher.find()) {
                                        contact.extra = stripTags(matcher.group(1));
                                    } else {
                                        contact.extra = "";
                                    }

                                    HtmlTag divTag = cells.get(0).selectTags("div").get(0);
                                    if (divTag != null) {
                                        String rawStyle = divTag.getAttributes();
                                        contact.type = 11;
                                        Matcher m = Pattern.compile("background: url\\(\"(.*?)\"")
                                                .matcher(rawStyle);
                                        profiles.update(contact, m.find() ? m.group(1) : null);
                                    } else {
                                        HtmlTag image = cells.get(0).selectTags("img").get(0);
                                        profiles.update(contact, image == null ? null : image.getAttribute("src"));
                                    }
                                    // The phone line is the text of the last span in the name
                                    // cell.
                                    contact.phone =
                                            stripTags(cells.get(1)
                                                    .selectTags("span").last().getText());
                                    // Everything up to the last "&ndash;" and from the first "<br"
                                    // on is dropped, and the rest is split on " . ". Example:
                                    // "online . 30 . City" gives status "online" and note "30,
                                    // City".
                                    String[] status = stripTags(cells.get(
                                            1).getText().replaceFirst(
                                            ".*&ndash;", "").replaceFirst(
                                            "<br.*", ""))
                                            .replace('\u00a0', ' ').split(
                                                    " \\. ");
                                    contact.setStatusText(status[0]);
                                    StringBuilder note = new StringBuilder();
                                    for (int n = 1; n < status.length; n++) {
                                        if (note.length() > 0)
                                            note.append(", ");
                                        note.append(status[n]);
                                    }
                                    // The third cell is split on "<br />". A leading distance
                                    // piece sets the display name and shifts the rest by one, so
                                    // ["distance", "City", "mail", "x"] gives location "City",
                                    // email "mail" and "x" at the front of the note.
                                    String rightString = cells.get(2).getText()
                                            .replace('\n', ' ');
                                    String[] right = rightString.split("<br />");
                                    int shift = 0;
                                    if (right.length > 0 && right[0].contains("<span class=\"distance")) {
                                        Matcher s = distancePattern.matcher(
                                                right[0].replace("&nbsp;", " "));
                                        shift = 1;
                                        if (s.find())
                                            contact
                                                    .setDisplayName(context, stripTags(s.group(1)));
                                    }
                                    if (right.length > shift)
                                        contact.location =
                                                stripTags(right[shift]);
                                    if (right.length > 1 + shift)
                                        contact.email =
                                                stripTags(right[1 + shift]);
                                    if (right.length > 2 + shift) {
                                        if (note.length() > 0)
                                            note.insert(0, ", ");
                                        note.insert(0, stripTags(right[2 + shift]));
                                    }
                                    contact.note = note.toString();
                                    // The fourth cell is the status; when it is empty and no alias
                                    // is known, the alias is set to "-".
                                    String external = stripTags(cells.get(3)
                                            .getText());
                                    if ("".equals(external))
                                        external = null;
                                    contact.status = external;
                                    if (contact.status == null && !contact.hasAlias())
                                        contact.alias = "-";
                                    contact.fetchedAt =
                                            System.currentTimeMillis();
                                    item = new ResultItem();
                                    item.id = set;
                                    item.rank = rankCounter--;
                                    item.timeInfo = "";
                                    addItem(item);
                                    rowspan = 0;
                                    contact = null;
                                    set = 0;
                                    item = null;
                                } else {
                                    // A single-cell row that is neither page layout nor a club row
                                    // carries no profile and is only logged.
                                    HtmlUtils.warn(this, "whatever that is, i have no idea: "
                                            + rowspan + ":" + cells.get(0).toString());
                                }
                            } else {
                                // Club rows are typed 3, and their fields are spread over the name
                                // cell and the third cell.
                                HtmlTag nameTag = cells.get(1)
                                        .selectTags("a").get(0);
                                int linkedSet = HtmlUtils
                                        .getIntParam(
                                                nameTag.getAttribute("href"),
                                                "set");
                                if (linkedSet > 0) {
                                    set = linkedSet;
                                    contact = profiles.get(context, set);
                                    contact.setName(stripTags(nameTag
                                            .getText()));
                                    contact.type = 3;
                                    HtmlTag image = cells.get(0).selectTags("img").get(0);
                                    profiles
                                            .update(contact, image == null ? null : image.getAttribute("src"));
                                    String[] splits = guillemetPattern.split(
                                            stripTags(cells.get(1).selectTags("span")
                                                    .get(0).getText()));

                                    // a split on another guillemet gives more
                                    // elements, so combine from 2nd on
                                    for (int part = 2; part < splits.length; part++)
                                        splits[1] += " » " + splits[part];
                                    if (splits.length > 1)
                                        contact.setStatusText(splits[1].trim());
                                    // The phone line is the name cell's text after its first "<br
                                    // />".
                                    contact.phone =
                                            stripTags(brPattern.matcher(
                                                    cells.get(1).getText()).replaceFirst(""));

                                    HtmlTag rightspan = cells.get(2).selectTags("span").get(0);
                                    // The third cell loses its leading block, through the double
                                    // break for club rows or the single break otherwise, and is
                                    // split into lines. A club row's first line is its alias, and
                                    // a type-3 marker or a span in the cell skips one more line
                                    // before the location and email line.
                                    String[] upper = brSpacePattern
                                            .split((club ? brBrPattern : brPattern)
                                                    .matcher(
                                                            cells.get(2)
                                                                    .getText())
                                                    .replaceFirst(""));
                                    int offset = 0;
                                    if (club) {
                                        offset = 1;
                                        contact.alias = stripTags(upper[0]);
                                    }
                                    if (clubType3 || rightspan != null) {
                                        offset++;
                                    }
                                    if (upper.length > offset) {
                                        String[] second = brSlashPattern
                                                .split(upper[offset]);
                                        if (second.length > 0)
                                            contact.location =
                                                    stripTags(second[0]);
                                        if (second.length > 1)
                                            contact.email =
                                                    stripTags(second[1]);
                                    }
                                    // The span's count, such as "1,234&nbsp;km", is stored as the
                                    // display name "1,234km".
                                    if (rightspan != null) {
                                        // Matches a count such as "1,234&nbsp;km", which is stored
                                        // as "1,234km".
                                        Matcher matcher = countPattern
                                                .matcher(rightspan
                                                        .toString());
                                        if (matcher.find()) {
                                            contact.setDisplayName(context, stripTags(
                                                    matcher.group(1).replace(
                                                            "&nbsp;", "")));
                                        }
                                    }

                                    contact.fetchedAt =
                                            System.currentTimeMillis();

                                    rowspan = 0;
                                    item = new ResultItem();
                                    item.id = set;
                                    item.rank = rankCounter--;
                                    item.timeInfo = "";
                                    addItem(item);
                                    item = null;
                                } else
                                    HtmlUtils.warn(this, "CLUIDE without set");
                                // Cleared even when the link had no set, so the next row starts
                                // from scratch.
                                set = 0;
                                contact = null;
                            }
                        } else {
                            // Page layout rows only reset the follow-up counter.
                            rowspan = 0;
                            if (!pageControl && cells.get(0) != null)
                                HtmlUtils.info(this,
                                        "seen something unknown: " + rowspan + ":"
                                                + cells.get(0).toString());
                        }
                    }
                }
            }

            // Reports progress after every second item up to seven and every fifth above that, and
            // only once this call has added something. Because it runs after each row, a
            // qualifying count also triggers again on following rows that add nothing; for example
            // 4 and 10 qualify, while 8 does not.
            if ((items.size() % (items.size() > 7 ? 5 : 2) == 0) && callback != null && before != items.size())
                callback.run();
        }

        // Re-enables the parser, closes the reader, and returns OK only when this call added
        // items.
        enabled = true;
        HtmlUtils.closeQuietly(reader);
        if (before != items.size())
            result = FetchResult.OK;
        return result;
    }

}
