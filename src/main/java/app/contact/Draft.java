package app.contact;

import java.util.ArrayList;

/**
 * A message begun but not sent.
 */
public final class Draft {
    public String text;
    public ArrayList<String> pictures = new ArrayList<String>();
}
