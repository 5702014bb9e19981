package com.dv.get;

import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.CheckBox;

import com.souca.idm.R;

/**
 * Opens a dialog of eight check boxes, each bound to one noteButton flag. Because showHint is
 * cleared after first use, the s229 toast appears at most once per listener instance.
 */
final class Pref$13 implements Preference.OnPreferenceClickListener 
{
    final Pref pref;
    final PreferenceScreen screen;
    private CheckBox firstCheckBox;
    CheckBox secondCheckBox;
    CheckBox thirdCheckBox;
    CheckBox eighthCheckBox;
    CheckBox fourthCheckBox;
    CheckBox fifthCheckBox;
    CheckBox sixthCheckBox;
    CheckBox seventhCheckBox;
    boolean showHint;

    Pref$13(Pref pref, PreferenceScreen screen)
    {
        this.pref = pref;
        this.screen = screen;
        showHint = true;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference)
    {
        View view = pref.inflater.inflate(R.layout.dialog_check, null);
        firstCheckBox = (CheckBox)view.findViewById(R.id.pcheck0);
        secondCheckBox = (CheckBox)view.findViewById(R.id.pcheck1);
        thirdCheckBox = (CheckBox)view.findViewById(R.id.pcheck2);
        eighthCheckBox = (CheckBox)view.findViewById(R.id.pcheck7);
        fourthCheckBox = (CheckBox)view.findViewById(R.id.pcheck3);
        fifthCheckBox = (CheckBox)view.findViewById(R.id.pcheck4);
        sixthCheckBox = (CheckBox)view.findViewById(R.id.pcheck5);
        seventhCheckBox = (CheckBox)view.findViewById(R.id.pcheck6);
        // The value 0 is View.VISIBLE; these three views are made visible explicitly.
        firstCheckBox.setVisibility(0);
        eighthCheckBox.setVisibility(0);
        view.findViewById(R.id.pview0).setVisibility(0);
        firstCheckBox.setText(AppHelper.getString(R.string.s751));
        secondCheckBox.setText(AppHelper.getString(R.string.s019));
        thirdCheckBox.setText(AppHelper.getString(R.string.s020));
        eighthCheckBox.setText(AppHelper.getString(R.string.s012));
        fourthCheckBox.setText(AppHelper.getString(R.string.s250));
        fifthCheckBox.setText(AppHelper.getString(R.string.s001));
        sixthCheckBox.setText(AppHelper.getString(R.string.s002));
        seventhCheckBox.setText(AppHelper.getString(R.string.s103));

        // Boxes are checked before listeners attach, so loading the saved state writes nothing
        // back.
        firstCheckBox.setChecked(Pref.noteButton0);
        
        secondCheckBox.setChecked(Pref.noteButton1);
        thirdCheckBox.setChecked(Pref.noteButton2);
        eighthCheckBox.setChecked(Pref.noteButton3);
        fourthCheckBox.setChecked(Pref.noteButton4);
        fifthCheckBox.setChecked(Pref.noteButton5);
        sixthCheckBox.setChecked(Pref.noteButton6);
        seventhCheckBox.setChecked(Pref.noteButton7);

        firstCheckBox.setOnCheckedChangeListener(new Pref$13$1(this));
        secondCheckBox.setOnCheckedChangeListener(new Pref$13$2(this));
        thirdCheckBox.setOnCheckedChangeListener(new Pref$13$3(this));
        eighthCheckBox.setOnCheckedChangeListener(new Pref$13$4(this));
        fourthCheckBox.setOnCheckedChangeListener(new Pref$13$5(this));
        fifthCheckBox.setOnCheckedChangeListener(new Pref$13$6(this));
        sixthCheckBox.setOnCheckedChangeListener(new Pref$13$7(this));
        seventhCheckBox.setOnCheckedChangeListener(new Pref$13$8(this));

        Pref.access$1400(pref, R.string.s230, view);


        return true;
    }

    /**
     * This is called after a box has been saved, and index is that box's slot in checkBoxes below.
     */
    static void access$200(Pref$13 listener, int index)
    {
        if(listener.showHint)
        {
            listener.showHint = false;
            AppHelper.toast(R.string.s229);
        }

        // noteButton0 is not part of this count.
        int count = Pref.noteButton1 ? 1 : 0;
        if(Pref.noteButton2)
            count++;
        if(Pref.noteButton3)
            count++;
        if(Pref.noteButton4)
            count++;
        if(Pref.noteButton5)
            count++;
        if(Pref.noteButton6)
            count++;
        if(Pref.noteButton7)
            count++;
        // no more than three of these boxes stay checked: untick one away from the changed box
        if(count >= 4)
        {
            CheckBox checkBoxes[] = new CheckBox[7];
            checkBoxes[0] = listener.secondCheckBox;
            checkBoxes[1] = listener.thirdCheckBox;
            checkBoxes[2] = listener.eighthCheckBox;
            checkBoxes[3] = listener.fourthCheckBox;
            checkBoxes[4] = listener.fifthCheckBox;
            checkBoxes[5] = listener.sixthCheckBox;
            checkBoxes[6] = listener.seventhCheckBox;
            // Example: with index 2 and four boxes checked, the highest checked slot from 6 down
            // to 4 is cleared, or else the lowest from 0 up to index-2. Slots index-1 to index+1
            // are never cleared, but with four checked at least one lies outside them. Clearing a
            // box fires its own listener, which counts three and stops.
            for(int j = 6; j > index + 1; j--)
            {
                if(checkBoxes[j].isChecked())
                {
                    checkBoxes[j].setChecked(false);
                    return;
                }
            }
            for(int k = 0; k < index - 1; k++)
            {
                if(checkBoxes[k].isChecked())
                {
                    checkBoxes[k].setChecked(false);
                    return;
                }
            }
        }
    }
}
