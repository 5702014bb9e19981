/*
 * Stores a text-entry setting as a number: keys beginning "SCHD_" as a long, all others as an int,
 * and shows the stored number back as text.
 */
package com.dv.get.all;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/** A number setting of the settings screen, kept as the int (the schedule times: the long) that Pref.load() reads. */
public class NumberPref extends EditTextPreference {
    public NumberPref(Context c, AttributeSet a) { super(c, a); }

    private boolean isLong() { return getKey().startsWith("SCHD_"); }

    @Override protected boolean persistString(String v) {
        // Text that does not parse, such as "12a", or a value too big for the type is refused
        // (false) and nothing is stored.
        try { return isLong() ? persistLong(Long.parseLong(v.trim())) : persistInt(Integer.parseInt(v.trim())); }
        catch (RuntimeException e) { return false; }
    }

    @Override protected String getPersistedString(String def) {
        // The given default is not used; an unset value shows as "0".
        return String.valueOf(isLong() ? getPersistedLong(0) : getPersistedInt(0));
    }
}
