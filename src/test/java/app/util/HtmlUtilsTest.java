package app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HtmlUtilsTest {

  @Test
  public void textHelpersRemoveTagsAndDecode() {
    assertEquals("12\u00a0km & more \u00bb x", HtmlUtils.stripTags(" <b>12&nbsp;km</b> &amp; more &raquo; <i>x</i>\n"));
    assertEquals("A\u00e4'", HtmlUtils.decode("A&#228;&#x27;"));
    assertEquals("&unknown;", HtmlUtils.decode("&unknown;"));
    assertEquals("M\u00fcnchen, Stra\u00dfe 5\u00b0", HtmlUtils.decode("M&uuml;nchen, Stra&szlig;e 5&deg;"));
    assertEquals("", HtmlUtils.stripTags(null));
  }

  @Test
  public void urlParameters() {
    String href = "/search/?action=showPage&amp;searchResultId=55&amp;resultPage=3&clubid=x1";
    assertEquals(55, HtmlUtils.getIntParam(href, "searchResultId"));
    assertEquals(3, HtmlUtils.getIntParam(href, "resultPage"));
    assertEquals("x1", HtmlUtils.getParam(href, "clubid"));
    assertEquals("showPage", HtmlUtils.getParam(href, "action"));
    assertEquals("", HtmlUtils.getParam(href, "Page"));
    assertEquals(0, HtmlUtils.getIntParam(href, "missing"));
    assertEquals(0, HtmlUtils.toInt("12a"));
    assertEquals(42, HtmlUtils.toInt(" 42 "));
  }

  @Test
  public void prepareAndEncodeForm() {
    java.util.ArrayList<FormField> fields = new java.util.ArrayList<FormField>();
    fields.add(new FormField("q", "a b&c"));
    fields.add(new FormField("none", null));
    fields.add(new FormField("opt[]", "1"));
    FormEncoder.prepare(fields);
    assertEquals("q=a+b%26c&opt%5B%5D=1", FormEncoder.encode(fields).getBody());
  }
}
