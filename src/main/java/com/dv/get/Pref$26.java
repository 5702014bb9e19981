package com.dv.get;

import android.view.View;

final class Pref$26 implements android.view.View.OnClickListener {

    final Pref this$0;

    Pref$26(Pref pref)
    {
        this$0 = pref;
    }

    @Override
    public final void onClick(View view)
    {
        // Every click, from whichever view, goes to handleButtonClick on the owning Pref.
        this$0.handleButtonClick();
    }
}
