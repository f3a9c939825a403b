package app.hints;

public final class Hint {
  public int hintId; //ID ohne Bedeutung

  /**
   * 0 for <code>viewId</code> is given -> set to parentViewId and reset parentViewId
   * to 0
   */
  public int parentViewId;
  public int viewId;
  public int textId; //String ID

  public boolean shown = false;

  public Hint(int hintId, int parentViewId, int viewId, int textId) {
    this.hintId = hintId;
    if (viewId == 0 && parentViewId != 0) {
      // 1-elem stored in parentViewId but should be viewId
      viewId = parentViewId;
      parentViewId = 0;
    }
    this.viewId = viewId;
    this.parentViewId = parentViewId;
    this.textId = textId;
  }

  @Override
  public String toString() {
    return "#" + hintId + "[PV=" + parentViewId + ", V=" + viewId + "]=" + textId;
  }
}
