/*
 * Parses comma-separated hint ids and adds a hint to a map only when its id is neither present nor
 * hidden.
 */
package app.hints;

import java.util.HashMap;
import java.util.HashSet;

import app.util.HtmlUtils;

public final class HintParser {

  public static HashSet<Integer> parseIdSet(String idList) {
    HashSet<Integer> ids = new HashSet<Integer>();
    for(String str : idList.split(",")) {
      ids.add(HtmlUtils.toInt(str));
    }

    return ids;

  }

  /**
   * The first hint with a given id wins; later ones are ignored.
   */
  public static void addHintIfNew(HashSet<Integer> ids, HashMap<Integer,Hint> h, Hint hint) {
    if(!h.containsKey(hint.hintId) && !ids.contains(hint.hintId)) {
      h.put(hint.hintId, hint);
    }
  }
}
