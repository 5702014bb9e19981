package com.dv.get;

import android.widget.CompoundButton;

final class Pref$13$8 implements CompoundButton.OnCheckedChangeListener 
{
    final Pref$13 this$1;

    Pref$13$8(Pref$13 pref$13)
    {
        this$1 = pref$13;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundbutton, boolean flag)
    {
        // This saves NOTE_BUTT_7, then applies the three-box limit with this box as slot 6.
        Pref.editor.putBoolean("NOTE_BUTT_7", Pref.noteButton7 = flag).commit();
        Pref.access$500(this$1.pref, this$1.screen, 8);
        Pref$13.access$200(this$1, 6);
    }
}
