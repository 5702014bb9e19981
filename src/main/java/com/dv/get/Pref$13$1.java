package com.dv.get;

import android.widget.CompoundButton;

import com.souca.idm.R;

final class Pref$13$1 implements CompoundButton.OnCheckedChangeListener 
{
    final Pref$13 this$1;

    Pref$13$1(Pref$13 pref$13)
    {
        this$1 = pref$13;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundbutton, boolean flag)
    {
        // This saves box 0 to NOTE_BUTT_0 in memory and in storage. This box is left out of the
        // three-box limit.
        Pref.editor.putBoolean("NOTE_BUTT_0", Pref.noteButton0 = flag).commit();
        Pref.access$500(this$1.pref, this$1.screen, 8);
        if(this$1.showHint)
        {
            this$1.showHint = false;
            AppHelper.toast(R.string.s229);
        }
    }
}
