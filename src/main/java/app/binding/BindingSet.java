package app.binding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import app.util.FormField;

/**
 * Holds the entries of one form binding, keyed by entry name. The kind decides how keys are built
 * on insert, how a selection is kept and how the selection turns into submitted fields.
 */
public final class BindingSet {
	private int kind;	// static final values below
	public  String baseName;

	/**
	 * Running suffix for multiple-select entries that repeat an array base name. Each such entry
	 * takes the next letter, and reset() returns it to 'a'.
	 */
	private char suffixChar = 'a';
	public  LinkedHashMap<String,String> values = new LinkedHashMap<String,String>();
	public  HashMap<String,String> attributes = new HashMap<String,String>();
	public  LinkedHashSet<String> selected = new LinkedHashSet<String>();

	public BindingSet(int kind, String name) 
	{
		this.kind = kind;
		this.baseName = name;
	}

	public final void reset()
	{
		suffixChar = 'a';
		values.clear();
		attributes.clear();
		selected.clear();		
	}
	
	public final void put(String value, String text)
	{
		putEntry("0", value, text, false);
	}
	
	public final void putEntry(String name, String value, String text, boolean checked)
	{
		// A null name falls back to the base name, so the suffix rules below can apply.
		String key = name != null ? name : baseName;

		// constant values always get put by value
		
		if (kind == TYPE_CONSTANTS || kind == TYPE_SELECT)
			key = value;
		
		// entries with the same name as the base name get a running suffix to make all entries unique
		if (kind == TYPE_MULTI_SELECT && baseName.endsWith("[]") && baseName.equals(key))
		{
			// With base "opt[]", repeated entries become "opt[].a", "opt[].b" and so on, so no
			// entry overwrites another.
			key += "." + suffixChar;
			suffixChar++;	
		}
		
		// here the value itself becomes the suffix
		if (kind == TYPE_MULTI_NONAME && baseName.endsWith("[]") && baseName.equals(key))
		{
			// With base "opt[]" and value "x" the key is "opt[].x". resolve() strips up to the
			// first '.' to get "x" back, and a repeated value replaces the earlier entry.
			key += "." + value;
		}

		// An existing key is replaced here, so for kinds keyed by value, equal values collapse
		// into one entry.
		values.put(key, value);
		attributes.put(key, text);
		if (checked) setSelected(key, true);
	}
	
	public final ArrayList<String> getSelectedList()
	{
		return new ArrayList<String>(selected);
	}

	/**
	 * Returns "" rather than null for an unknown key.
	 */
	public final String getAttribute(String value)
	{
		if (attributes == null)  return "";
		if (! attributes.containsKey(value))  return "";
		return attributes.get(value);
	}

	/**
	 * Maps a selected key to the value it submits. Text-entry kinds always read slot "0", and keys
	 * with no stored value come back unchanged.
	 */
	private String resolve(String key) 
	{
		if (kind == TYPE_INPUT || kind == TYPE_HIDDEN || kind == TYPE_SUBMIT)
			key = "0"; // always get id 0, which is used to store type-in input 		
		
		// for multi bindings, all entries must be "mapped" to their names.
		
		if (kind == TYPE_MULTI_NONAME && key.contains("[]."))
		{
			// key name consisting of base and value is split into value for real values
			key = key.substring(key.indexOf(".")+1); // extract the value
		}
		else
		{
			if (values.get(key) != null)
				key = values.get(key); // replace name by real value
		}

		return key;		
	}
	
	/**
	 * Text-entry kinds give the entered value. Other kinds give the display text of the first
	 * selection, null when nothing is selected, and "" when the key has no text.
	 */
	public final String getPrimary()
	{
		// special treatment for entered values
		if (kind == TYPE_INPUT || kind == TYPE_HIDDEN || kind == TYPE_SUBMIT)
		{
			return resolve("0");
		}

		String sel = getFirstSelected();
		if (sel == null || sel.length() == 0)
			return sel; 
		
		return getAttribute(sel);
	}

	public final String getFirstSelected()
	{
		if (values == null || selected == null) // not yet initialized
			return null;
		
		if (kind == TYPE_INPUT || kind == TYPE_HIDDEN || kind == TYPE_SUBMIT)
			return resolve("0");
		
		if (selected.size() == 0) return null;
		// The set keeps insertion order, so this is the earliest selection still held.
		return  (String)selected.toArray()[0];
	}

	/**
	 * For text-entry kinds the name is stored as the entered value, not selected. Single-select
	 * kinds hold at most one entry.
	 */
	public final void setSelected(String name, boolean checked)
	{
		// is single entry form the single select & checkbox array itself?
		if (kind == TYPE_MULTI_NONAME && baseName.contains("[]") && !name.contains("[]."))
		{
			// all entries but constants are suffixed in multiNoNames (to make them unique)
			name = baseName + "." + name; 
		}

		// special treatment for enterable values
		if (kind == TYPE_INPUT || kind == TYPE_HIDDEN || kind == TYPE_SUBMIT)
		{
			values.put("0", name);
			return;
		}

		// for single selection, remove others (include separators!)
		if (kind == TYPE_SELECT || kind == TYPE_CONSTANTS)
		{
			// Because of the clear, calling this with checked false leaves nothing selected.
			selected.clear();
		}
		else
		{
			if (!checked) selected.remove(name);			
		}

		if (checked) selected.add(name);
	}

	public final ArrayList<FormField> toBindings(boolean performMap)
	{
		// create list with bindings
		ArrayList<FormField> result = new ArrayList<FormField>();

		if (kind == TYPE_INPUT || kind == TYPE_HIDDEN || kind == TYPE_SUBMIT)		
		{
			result.add(new FormField(baseName, getFirstSelected()));			
		}

		if (kind == TYPE_CONSTANTS)
		{
			String name = getFirstSelected();
			// The selected key is the value itself. With no selection this yields null.
			result.add(new FormField(baseName, resolve(name)));			
		}
		
		if (kind == TYPE_MULTI_SELECT || kind == TYPE_MULTI_NONAME)
		{
			ArrayList<String> keys = getSelectedList();
			for (int i = 0; i < keys.size(); i++)
			{
				String name = keys.get(i);

				// special case for multiple matches with limited fields 
				
				if (performMap && name.contains("["))
				{
					// Each matched entry becomes its own field named by its resolved value, for
					// example "opt[].x" becomes field "x" = "1".
					result.add(new FormField(resolve(name), "1")); // assign TRUE to selected value
				}
				else
				{
					// truncate removed value part to make the checkboxes
					// submit to be submitted as name.value arrays 
					
					String field = name;
					// Cuts "opt[].a" down to "opt[]", so all selections submit under one array
					// name.
					if (field.contains("[]"))
					{
						int pos = field.indexOf("[]");
						field = field.substring(0, pos + 2);
					}
											
					result.add(new FormField(field, resolve(name)));		
				}
			}
						
		}

		if (kind == TYPE_SELECT)
		{
			String name = getFirstSelected();
			result.add(new FormField(baseName, resolve(name)));			
		}

		return result;
	}


	public static final int TYPE_INPUT = 1;
	public static final int TYPE_HIDDEN = 2;
	public static final int TYPE_SUBMIT = 99;
	
	public static final int TYPE_MULTI_NONAME = 4;
	public static final int TYPE_MULTI_SELECT =  6;
	
	public static final int TYPE_SELECT = 5;
	public static final int TYPE_CONSTANTS = 3;

}
