/*
 * Shows the properties of the download items in Main.selection, one item at a time, with arrow
 * buttons to page through when more than one is selected. onCreate binds the layout's rows, value
 * texts and checkboxes. onResume starts a loop that calls updateViews right away and then every
 * second, and onPause stops it. updateViews reads the item at the static position and shows or
 * hides each row by the static detailsVisible flag, a boolean preference per row and, for most
 * rows, whether the value is non-empty. Static position, listHash and detailsVisible outlive the
 * activity, so reopening on the same selection returns to the same item, and the edit button
 * passes position and listHash on to AEditor.
 */
package com.dv.get;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;

import com.dv.get.download.AuthStore;
import com.dv.get.download.DownloadItem;
import com.souca.idm.R;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Implements View.OnClickListener so that the single onClick handles every button and checkbox,
 * dispatching on the view id.
 */
public class AProp extends AppCompatActivity implements View.OnClickListener {

    // Identifies the current selection so the position resets when it changes
    public static Long listHash = 0L;
    /**
     * Index into Main.selection of the item being shown. It is static, so it survives recreation
     * of the activity. It is reset to 0 when listHash changes or on cancel, and the arrow buttons
     * keep it between 0 and size - 1.
     */
    public static int position = 0;
    /**
     * When true, every row and every checkbox is shown whatever the preferences say. The pref
     * button flips it, and like position it is reset when the selection fingerprint changes.
     */
    private static boolean detailsVisible = false;
    private TextView titleText;
    private TextView positionText;
    /**
     * Non-null only between onResume and onPause. The refresh runnable reads it to decide whether
     * to keep rescheduling itself.
     */
    private Handler handler;
    private Runnable refreshTask;

    /**
     * Checks the selection before inflating the layout, works out whether the saved position still
     * applies, binds all views, and registers this activity as click listener. It shows no values
     * itself: the first values appear when onResume runs the refresh task.
     */
    @Override
    public void onCreate(Bundle savBun) {
        try {
            AppUtils.init(getApplicationContext());
            setTheme(AppUtils.getThemeId());
        } catch (Throwable th) {
            // Android requires super.onCreate to be called even on this failure path, so it is
            // called before finish when theme setup throws.
            super.onCreate(savBun);
            finish();
            return;
        }

        super.onCreate(savBun);
        // This must run before setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        // With no selected items there is nothing to show, so the activity closes before any
        // layout work.
        if ((Main.selection == null) ||
                (Main.selection.size() == 0)) {
            finish();
            return;
        }

        try {
            setContentView(R.layout.activity_prop);
        } catch (Throwable th) {
            finish();
            return;
        }

        // Fingerprint of the selection, built from the first and last items' hashCode values. The
        // sum is computed in int and then widened to long. For example, hashes 10 and 20 give 30,
        // and a single item with hash 7 gives 14 because first and last are the same item.
        long listHashCurrent = Main.selection.get(0).hashCode() +
                Main.selection.get(Main.selection.size() - 1).hashCode();
        // listHash is a Long but listHashCurrent is a long, so this compares numbers rather than
        // references. A different fingerprint means a different selection, so paging and details
        // mode start over.
        if (listHash != listHashCurrent) {
            position = 0;
            detailsVisible = false;
        }
        listHash = listHashCurrent;

        AppUtils.styleScrollView((NestedScrollView) findViewById(R.id.scrollview));

        // The cancel button is labelled and styled at runtime and handled in onClick.
        Button buttonCancel = (Button) findViewById(R.id.prop_canc);
        AppUtils.setButtonText(buttonCancel, R.string.s018);
        AppUtils.styleButton(buttonCancel, true);
        buttonCancel.setOnClickListener(this);

        ImageButton buttonDetails = (ImageButton) findViewById(R.id.prop_pref);
        ImageButton buttonEdit = (ImageButton) findViewById(R.id.prop_edit);

        AppUtils.styleImageButton(buttonDetails);
        AppUtils.styleImageButton(buttonEdit);

        buttonDetails.setOnClickListener(this);
        buttonEdit.setOnClickListener(this);

        // The paging arrows and their captions are made visible and wired only for multi-item
        // selections. Otherwise they stay as the layout declares them.
        if (Main.selection.size() > 1) {
            ImageButton buttonRight = (ImageButton) findViewById(R.id.prop_right);
            ImageButton buttonLeft = (ImageButton) findViewById(R.id.prop_left);

            AppUtils.styleImageButton(buttonRight);
            AppUtils.styleImageButton(buttonLeft);

            buttonRight.setVisibility(View.VISIBLE);
            buttonLeft.setVisibility(View.VISIBLE);
            findViewById(R.id.prop_right_word).setVisibility(View.VISIBLE);
            findViewById(R.id.prop_left_word).setVisibility(View.VISIBLE);

            buttonRight.setOnClickListener(this);
            buttonLeft.setOnClickListener(this);
        }

        // Binds the row containers, their value texts and their checkboxes. Each row, text and
        // checkbox trio shares an id suffix (for example l601, t601, c601), and onClick and
        // updateViews use "S" plus that same suffix as the preference key.
        titleText = (TextView) findViewById(R.id.prop_tit);
        positionText = (TextView) findViewById(R.id.prop_pos);
        rowCategory = (LinearLayout) findViewById(R.id.l601);
        rowName = (LinearLayout) findViewById(R.id.l011);
        rowStatus = (LinearLayout) findViewById(R.id.l116);
        rowSource = (LinearLayout) findViewById(R.id.l604);
        rowDescription = (LinearLayout) findViewById(R.id.l010);
        rowSize = (LinearLayout) findViewById(R.id.l119);
        rowDownloaded = (LinearLayout) findViewById(R.id.l234);
        rowRemaining = (LinearLayout) findViewById(R.id.l608);
        rowLimit = (LinearLayout) findViewById(R.id.l236);
        rowProgress = (LinearLayout) findViewById(R.id.l233);
        rowUploaded = (LinearLayout) findViewById(R.id.l237);
        rowTotalUploaded = (LinearLayout) findViewById(R.id.l238);
        rowConnections = (LinearLayout) findViewById(R.id.l2152);
        rowMaxSpeed = (LinearLayout) findViewById(R.id.l2172);
        rowComment = (LinearLayout) findViewById(R.id.l617);
        rowOptions = (LinearLayout) findViewById(R.id.l270);
        rowProxy = (LinearLayout) findViewById(R.id.l2502);
        rowLimits = (LinearLayout) findViewById(R.id.l200);
        rowResume = (LinearLayout) findViewById(R.id.l616);
        rowCreated = (LinearLayout) findViewById(R.id.l613);
        rowModified = (LinearLayout) findViewById(R.id.l614);
        rowCompleted = (LinearLayout) findViewById(R.id.l615);
        rowFlags = (LinearLayout) findViewById(R.id.l700);
        rowHashList = (LinearLayout) findViewById(R.id.l711);
        checkCategory = (CheckBox) findViewById(R.id.c601);
        checkName = (CheckBox) findViewById(R.id.c011);
        checkStatus = (CheckBox) findViewById(R.id.c116);
        checkSource = (CheckBox) findViewById(R.id.c604);
        checkDescription = (CheckBox) findViewById(R.id.c010);
        checkSize = (CheckBox) findViewById(R.id.c119);
        checkDownloaded = (CheckBox) findViewById(R.id.c234);
        checkRemaining = (CheckBox) findViewById(R.id.c608);
        checkLimit = (CheckBox) findViewById(R.id.c236);
        checkProgress = (CheckBox) findViewById(R.id.c233);
        checkUploaded = (CheckBox) findViewById(R.id.c237);
        checkTotalUploaded = (CheckBox) findViewById(R.id.c238);
        checkConnections = (CheckBox) findViewById(R.id.c2152);
        checkMaxSpeed = (CheckBox) findViewById(R.id.c2172);
        checkComment = (CheckBox) findViewById(R.id.c617);
        checkOptions = (CheckBox) findViewById(R.id.c270);
        checkProxy = (CheckBox) findViewById(R.id.c2502);
        checkLimits = (CheckBox) findViewById(R.id.c200);
        checkResume = (CheckBox) findViewById(R.id.c616);
        checkCreated = (CheckBox) findViewById(R.id.c613);
        checkModified = (CheckBox) findViewById(R.id.c614);
        checkCompleted = (CheckBox) findViewById(R.id.c615);
        checkFlags = (CheckBox) findViewById(R.id.c700);
        checkHashList = (CheckBox) findViewById(R.id.c711);
        textCategory = (TextView) findViewById(R.id.t601);
        textName = (TextView) findViewById(R.id.t011);
        textStatus = (TextView) findViewById(R.id.t116);
        textSource = (TextView) findViewById(R.id.t604);
        textDescription = (TextView) findViewById(R.id.t010);
        textSize = (TextView) findViewById(R.id.t119);
        textDownloaded = (TextView) findViewById(R.id.t234);
        textRemaining = (TextView) findViewById(R.id.t608);
        textLimit = (TextView) findViewById(R.id.t236);
        textProgress = (TextView) findViewById(R.id.t233);
        textUploaded = (TextView) findViewById(R.id.t237);
        textTotalUploaded = (TextView) findViewById(R.id.t238);
        textConnections = (TextView) findViewById(R.id.t2152);
        textMaxSpeed = (TextView) findViewById(R.id.t2172);
        textComment = (TextView) findViewById(R.id.t617);
        textOptions = (TextView) findViewById(R.id.t270);
        textProxy = (TextView) findViewById(R.id.t2502);
        textLimits = (TextView) findViewById(R.id.t200);
        textResume = (TextView) findViewById(R.id.t616);
        textCreated = (TextView) findViewById(R.id.t613);
        textModified = (TextView) findViewById(R.id.t614);
        textCompleted = (TextView) findViewById(R.id.t615);
        textFlags = (TextView) findViewById(R.id.t700);
        textHashList = (TextView) findViewById(R.id.t711);
        // Each checkbox click goes to onClick, which toggles the matching preference. The row's
        // visibility changes on the next refresh tick, at most one second later.
        checkCategory.setOnClickListener(this);
        checkName.setOnClickListener(this);
        checkStatus.setOnClickListener(this);
        checkSource.setOnClickListener(this);
        checkDescription.setOnClickListener(this);
        checkSize.setOnClickListener(this);
        checkDownloaded.setOnClickListener(this);
        checkRemaining.setOnClickListener(this);
        checkLimit.setOnClickListener(this);
        checkProgress.setOnClickListener(this);
        checkUploaded.setOnClickListener(this);
        checkTotalUploaded.setOnClickListener(this);
        checkConnections.setOnClickListener(this);
        checkMaxSpeed.setOnClickListener(this);
        checkComment.setOnClickListener(this);
        checkOptions.setOnClickListener(this);
        checkProxy.setOnClickListener(this);
        checkLimits.setOnClickListener(this);
        checkResume.setOnClickListener(this);
        checkCreated.setOnClickListener(this);
        checkModified.setOnClickListener(this);
        checkCompleted.setOnClickListener(this);
        checkFlags.setOnClickListener(this);
        checkHashList.setOnClickListener(this);
    }

    /**
     * Creates a new Handler on the UI thread and a self-rescheduling runnable for each resume, so
     * no loop is left over from an earlier resume.
     */
    @Override
    protected void onResume() {
        super.onResume();

        handler = new Handler();

        // Refreshes the shown values once per second while resumed
        refreshTask = new Runnable() {
            @Override
            public void run() {
                // Stops the loop once onPause has cleared the handler.
                if (handler == null) return;
                if (handler != null) {
                    updateViews();
                    // Reschedules itself 1000 ms later, so values such as downloaded bytes and
                    // progress follow the running download.
                    handler.postDelayed(refreshTask, 1000);
                }
            }
        };

        // Runs the first refresh synchronously so that values appear as soon as the activity
        // resumes, not a second later.
        refreshTask.run();
    }

    @Override
    protected void onPause() {
        // Removes the pending tick. Clearing handler and refreshTask afterwards makes any tick
        // that still runs return at its handler check.
        if (handler != null) {
            if (handler != null) {
                handler.removeCallbacks(refreshTask);
            }
        }

        handler = null;
        refreshTask = null;

        super.onPause();
    }

    /**
     * Dispatches on the clicked view's id. Navigation and the pref button redraw at once; checkbox
     * clicks only change preferences and wait for the next tick.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Cancel resets all static paging state and clears Main.selection and AEditor.active,
            // so the next opening starts fresh. finish is posted 50 ms later, and a refresh tick
            // that fires in between returns early because the selection is now null.
            case R.id.prop_canc:
                position = 0;
                detailsVisible = false;
                Main.selection = null;
                AEditor.active = false;
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        finish();
                    }
                }, 50);
                break;
            // Hands the current item index and the selection fingerprint to AEditor, then closes
            // this screen before starting the editor through the application context.
            case R.id.prop_edit:
                AEditor.startPosition = position;
                AEditor.startListHash = listHash;
                finish();
                AppUtils.startActivity(new Intent(AppUtils.appContext, AEditor.class));
                break;
            // Steps back only while position is above 0. With 3 items at position 0, left does
            // nothing.
            case R.id.prop_left:
                if (position > 0) {
                    position--;
                    updateViews();
                }
                break;
            // Steps forward only up to size - 1. With 3 items at position 2, right does nothing.
            case R.id.prop_right:
                if (position < Main.selection.size() - 1) {
                    position++;
                    updateViews();
                }
                break;
            // Flips details mode and redraws at once instead of waiting for the next tick.
            case R.id.prop_pref:
                detailsVisible = !detailsVisible;
                updateViews();
                break;
            // Each checkbox toggles the boolean preference "S" plus its id suffix. updateViews
            // reads the same key both for the checkbox state and for the row's visibility.
            case R.id.c601:
                AppUtils.togglePref("S601");
                break;
            case R.id.c011:
                AppUtils.togglePref("S011");
                break;
            case R.id.c116:
                AppUtils.togglePref("S116");
                break;
            case R.id.c604:
                AppUtils.togglePref("S604");
                break;
            case R.id.c010:
                AppUtils.togglePref("S010");
                break;
            case R.id.c119:
                AppUtils.togglePref("S119");
                break;
            case R.id.c234:
                AppUtils.togglePref("S234");
                break;
            case R.id.c608:
                AppUtils.togglePref("S608");
                break;
            case R.id.c236:
                AppUtils.togglePref("S236");
                break;
            case R.id.c233:
                AppUtils.togglePref("S233");
                break;
            case R.id.c237:
                AppUtils.togglePref("S237");
                break;
            case R.id.c238:
                AppUtils.togglePref("S238");
                break;
            case R.id.c2152:
                AppUtils.togglePref("S2152");
                break;
            case R.id.c2172:
                AppUtils.togglePref("S2172");
                break;
            case R.id.c617:
                AppUtils.togglePref("S617");
                break;
            case R.id.c270:
                AppUtils.togglePref("S270");
                break;
            case R.id.c2502:
                AppUtils.togglePref("S2502");
                break;
            case R.id.c200:
                AppUtils.togglePref("S200");
                break;
            case R.id.c616:
                AppUtils.togglePref("S616");
                break;
            case R.id.c613:
                AppUtils.togglePref("S613");
                break;
            case R.id.c614:
                AppUtils.togglePref("S614");
                break;
            case R.id.c615:
                AppUtils.togglePref("S615");
                break;
            case R.id.c700:
                AppUtils.togglePref("S700");
                break;
            case R.id.c711:
                AppUtils.togglePref("S711");
                break;
        }
    }

    /**
     * Fills the whole screen for the item at position. It is called by the one-second refresh and
     * by the arrow and pref clicks. Each row follows one rule: show it when detailsVisible is set,
     * or when its preference is on and, for most rows, its value is not zero or empty; otherwise
     * hide it.
     */
    private void updateViews() {
        // Guards against the null selection left by cancel while a refresh tick is still pending.
        if ((Main.selection == null) || (Main.selection.size() == 0)) {
            return;
        }

        DownloadItem di = Main.selection.get(position);

        String s;

        // For several items, the title gives way to a counter of position + 1 over the size.
        // Position 1 of 5 shows "2/5".
        if (Main.selection.size() > 1) {
            titleText.setVisibility(View.GONE);
            positionText.setVisibility(View.VISIBLE);
            s = String.valueOf(position + 1) + "/" + String.valueOf(Main.selection.size());
            AppUtils.showText(positionText, s);
        } else {
            titleText.setVisibility(View.VISIBLE);
            positionText.setVisibility(View.GONE);
        }

        // Checkboxes appear only in details mode. Their checked state is re-read from the
        // preferences on every tick, so it always matches the stored value.
        checkCategory.setVisibility(detailsVisible ? View.VISIBLE : View.GONE);
        checkName.setVisibility(detailsVisible ? View.VISIBLE : View.GONE);
        checkStatus.setVisibility(detailsVisible ? View.VISIBLE : View.GONE);
        checkSource.setVisibility(detailsVisible ? View.VISIBLE : View.GONE);
        checkDescription.setVisibility(detailsVisible ? View.VISIBLE : View.GONE);
        checkSize.setVisibility(detailsVisible ? View.VISIBLE : View.GONE);
        checkDownloaded.setVisibility(detailsVisible ? View.VISIBLE : View.GONE);
        checkRemaining.setVisibility(detailsVisible ? View.VISIBLE : View.GONE);
        checkLimit.setVisibility(detailsVisible ? View.VISIBLE : View.GONE);
        checkProgress.setVisibility(detailsVisible ? View.VISIBLE : View.GONE);
        checkUploaded.setVisibility(detailsVisible ? View.VISIBLE : View.GONE);
        checkTotalUploaded.setVisibility(detailsVisible ? View.VISIBLE : View.GONE);
        checkConnections.setVisibility(detailsVisible ? View.VISIBLE : View.GONE);
        checkMaxSpeed.setVisibility(detailsVisible ? View.VISIBLE : View.GONE);
        checkComment.setVisibility(detailsVisible ? View.VISIBLE : View.GONE);
        checkOptions.setVisibility(detailsVisible ? View.VISIBLE : View.GONE);
        checkProxy.setVisibility(detailsVisible ? View.VISIBLE : View.GONE);
        checkLimits.setVisibility(detailsVisible ? View.VISIBLE : View.GONE);
        checkResume.setVisibility(detailsVisible ? View.VISIBLE : View.GONE);
        checkCreated.setVisibility(detailsVisible ? View.VISIBLE : View.GONE);
        checkModified.setVisibility(detailsVisible ? View.VISIBLE : View.GONE);
        checkCompleted.setVisibility(detailsVisible ? View.VISIBLE : View.GONE);
        checkFlags.setVisibility(detailsVisible ? View.VISIBLE : View.GONE);
        checkHashList.setVisibility(detailsVisible ? View.VISIBLE : View.GONE);
        checkCategory.setChecked(AppUtils.getPref("S601"));
        checkName.setChecked(AppUtils.getPref("S011"));
        checkStatus.setChecked(AppUtils.getPref("S116"));
        checkSource.setChecked(AppUtils.getPref("S604"));
        checkDescription.setChecked(AppUtils.getPref("S010"));
        checkSize.setChecked(AppUtils.getPref("S119"));
        checkDownloaded.setChecked(AppUtils.getPref("S234"));
        checkRemaining.setChecked(AppUtils.getPref("S608"));
        checkLimit.setChecked(AppUtils.getPref("S236"));
        checkProgress.setChecked(AppUtils.getPref("S233"));
        checkUploaded.setChecked(AppUtils.getPref("S237"));
        checkTotalUploaded.setChecked(AppUtils.getPref("S238"));
        checkConnections.setChecked(AppUtils.getPref("S2152"));
        checkMaxSpeed.setChecked(AppUtils.getPref("S2172"));
        checkComment.setChecked(AppUtils.getPref("S617"));
        checkOptions.setChecked(AppUtils.getPref("S270"));
        checkProxy.setChecked(AppUtils.getPref("S2502"));
        checkLimits.setChecked(AppUtils.getPref("S200"));
        checkResume.setChecked(AppUtils.getPref("S616"));
        checkCreated.setChecked(AppUtils.getPref("S613"));
        checkModified.setChecked(AppUtils.getPref("S614"));
        checkCompleted.setChecked(AppUtils.getPref("S615"));
        checkFlags.setChecked(AppUtils.getPref("S700"));
        checkHashList.setChecked(AppUtils.getPref("S711"));

        // Name, source, resume, status, flags, connections, max speed and category need only their
        // preference (or details mode), with no check on their value.
        if (detailsVisible || AppUtils.getPref("S011")) {
            showRow(rowName, textName, di.name);
        } else {
            rowName.setVisibility(View.GONE);
        }

        if (detailsVisible || AppUtils.getPref("S604")) {
            showRow(rowSource, textSource, sourceText(di));
        } else {
            rowSource.setVisibility(View.GONE);
        }

        if (detailsVisible || AppUtils.getPref("S010")) {
            // hideDescription hides the description row even in details mode.
            if (di.hideDescription) {
                rowDescription.setVisibility(View.GONE);
            } else {
                showRow(rowDescription, textDescription, di.description);
            }
        } else {
            rowDescription.setVisibility(View.GONE);
        }

        // A size of 0 hides the size row unless details mode is on. The value is shown both
        // through formatSize and, in parentheses, through formatBytes.
        if (detailsVisible || (AppUtils.getPref("S119") && di.size != 0)) {
            showRow(rowSize, textSize, AppUtils.formatSize(di.size) + " (" + AppUtils.formatBytes(di.size) + ")");
        } else {
            rowSize.setVisibility(View.GONE);
        }

        // The downloaded byte count comes from the item's chunks. It is reused below to derive the
        // remaining bytes.
        long downloaded = di.chunks.getDownloaded();

        // Shown only for a partial download. With size 1000, downloaded 400 is shown, while 0 and
        // 1000 are hidden outside details mode.
        if (detailsVisible
                || (AppUtils.getPref("S234") && (downloaded != di.size) && (downloaded != 0))) {
            showRow(rowDownloaded, textDownloaded, AppUtils.formatSize(downloaded) +
                    " (" + AppUtils.formatBytes(downloaded) + ")");
        } else {
            rowDownloaded.setVisibility(View.GONE);
        }

        // Remaining is size minus downloaded. Size 1000 with 400 downloaded gives 600.
        long remaining = di.size - downloaded;

        // The same partial-download test, seen from the other side: remaining equal to size means
        // nothing is downloaded yet, and 0 means finished.
        if (detailsVisible
                || (AppUtils.getPref("S608") && (remaining != di.size) && (remaining != 0))) {
            showRow(rowRemaining, textRemaining, AppUtils.formatSize(remaining) +
                    " (" + AppUtils.formatBytes(remaining) + ")");
        } else {
            rowRemaining.setVisibility(View.GONE);
        }

        if (detailsVisible || (AppUtils.getPref("S236") && (di.speedLimit != 0))) {
            showRow(rowLimit, textLimit, AppUtils.formatSpeed(di.speedLimit) + " (" + AppUtils.formatSpeedBytes(di.speedLimit) + ")");
        } else {
            rowLimit.setVisibility(View.GONE);
        }

        // Progress reuses the remaining test, so it shows only between 0 and 100 percent outside
        // details mode.
        if (detailsVisible
                || (AppUtils.getPref("S233") && (remaining != di.size) && (remaining != 0))) {
            // A size of 0 yields "0%" directly, without calling getPercent.
            showRow(rowProgress, textProgress, (di.size == 0) ? "0" + "%" : AppUtils.getPercent(di) + "%");
        } else {
            rowProgress.setVisibility(View.GONE);
        }

        if (detailsVisible || (AppUtils.getPref("S237") && (di.uploaded != 0))) {
            showRow(rowUploaded, textUploaded, AppUtils.formatLong(di.uploaded).toString());
        } else {
            rowUploaded.setVisibility(View.GONE);
        }

        if (detailsVisible || (AppUtils.getPref("S238") && (di.totalUploaded != 0))) {
            showRow(rowTotalUploaded, textTotalUploaded, AppUtils.formatLong(di.totalUploaded).toString());
        } else {
            rowTotalUploaded.setVisibility(View.GONE);
        }

        // One Calendar is reused for the three timestamps. Each setTimeInMillis must come before
        // its own format call. A timestamp of 0 is hidden unless details mode is on.
        final Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(di.createdTime);

        if (detailsVisible || (AppUtils.getPref("S613") && (di.createdTime != 0))) {
            // DateFormat.getDateTimeInstance formats with the default locale and time zone.
            showRow(rowCreated, textCreated, DateFormat.getDateTimeInstance().format(calendar.getTime()));
        } else {
            rowCreated.setVisibility(View.GONE);
        }

        calendar.setTimeInMillis(di.modifiedTime);

        if (detailsVisible || (AppUtils.getPref("S614") && (di.modifiedTime != 0))) {
            showRow(rowModified, textModified, DateFormat.getDateTimeInstance().format(calendar.getTime()));
        } else {
            rowModified.setVisibility(View.GONE);
        }

        calendar.setTimeInMillis(di.completedTime);

        if (detailsVisible || (AppUtils.getPref("S615") && (di.completedTime != 0))) {
            showRow(rowCompleted, textCompleted, DateFormat.getDateTimeInstance().format(calendar.getTime()));
        } else {
            rowCompleted.setVisibility(View.GONE);
        }

        if (detailsVisible || AppUtils.getPref("S616")) {
            // resumeState 0 selects string s626; any other value selects s627.
            showRow(rowResume, textResume, AppUtils.getString((di.resumeState == 0) ? R.string.s626 : R.string.s627));
        } else {
            rowResume.setVisibility(View.GONE);
        }

        if (detailsVisible || AppUtils.getPref("S116")) {
            // state is used directly as an index into the status-name array, so it must be in
            // range.
            showRow(rowStatus, textStatus, AppUtils.formatLabel(AppUtils.getStatusNames()[di.state]));
        } else {
            rowStatus.setVisibility(View.GONE);
        }

        if (detailsVisible || AppUtils.getPref("S700")) {
            showRow(rowFlags, textFlags, AuthStore.getFlags(di));
        } else {
            rowFlags.setVisibility(View.GONE);
        }

        if (detailsVisible || AppUtils.getPref("S2152")) {
            // If chunks is missing or reports 0 connections, the count from AuthStore is shown
            // instead.
            int maxConnections = (di.chunks == null || di.chunks.getConnections() == 0) ? AuthStore.threadCount(di) :
                    di.chunks.getConnections();
            showRow(rowConnections, textConnections, maxConnections + " " + AppUtils.getString(R.string.s216));
        } else {
            rowConnections.setVisibility(View.GONE);
        }

        // The speed index is read once and used for both speed formats below. getSpeedForIndex
        // turns it into the speed value.
        int speedIndex = AuthStore.getSpeedIndex(di);

        // Index 961 stands for no limit
        if (detailsVisible || AppUtils.getPref("S2172")) {
            showRow(rowMaxSpeed, textMaxSpeed, (speedIndex == 961)
                    ? "MAX" : AppUtils.formatSpeed(AppUtils.getSpeedForIndex(speedIndex)) + " (" +
                    AppUtils.formatSpeedBytes(AppUtils.getSpeedForIndex(speedIndex)) + ")");
        } else {
            rowMaxSpeed.setVisibility(View.GONE);
        }

        if (detailsVisible || AppUtils.getPref("S601")) {
            // Like status, category is used directly as an index into the category-name array, so
            // it must lie within that array.
            showRow(rowCategory, textCategory, AppUtils.formatLabel(AppUtils.getCategoryNames()[di.category]));
        } else {
            rowCategory.setVisibility(View.GONE);
        }

        // An empty comment counts as absent, so the row is hidden outside details mode.
        if (detailsVisible || (AppUtils.getPref("S617") && (di.comment.length() != 0))) {
            showRow(rowComment, textComment, di.comment);
        } else {
            rowComment.setVisibility(View.GONE);
        }

        // The options, limits, hash and proxy helpers return the s076 string when they have
        // nothing to list. Each row is hidden, outside details mode, when its text equals that
        // string exactly (compareTo returns 0).
        s = optionsText(di);

        if (detailsVisible ||
                (AppUtils.getPref("S270") && (s.compareTo(AppUtils.getString(R.string.s076)) != 0))) {
            showRow(rowOptions, textOptions, s);
        } else {
            rowOptions.setVisibility(View.GONE);
        }

        s = limitsText(di);

        if (detailsVisible ||
                (AppUtils.getPref("S200") && (s.compareTo(AppUtils.getString(R.string.s076)) != 0))) {
            showRow(rowLimits, textLimits, s);
        } else {
            rowLimits.setVisibility(View.GONE);
        }

        s = hashText(di);

        if (detailsVisible ||
                (AppUtils.getPref("S711") && (s.compareTo(AppUtils.getString(R.string.s076)) != 0))) {
            showRow(rowHashList, textHashList, s);
        } else {
            rowHashList.setVisibility(View.GONE);
        }

        s = proxyText(di);

        if (detailsVisible ||
                (AppUtils.getPref("S2502") && (s.compareTo(AppUtils.getString(R.string.s076)) != 0))) {
            showRow(rowProxy, textProxy, s);
        } else {
            rowProxy.setVisibility(View.GONE);
        }
    }

    /**
     * Every visible branch goes through here, so a row is never made visible without its text
     * being set in the same call.
     */
    private static void showRow(LinearLayout row, TextView text, String value) {
        row.setVisibility(View.VISIBLE);
        AppUtils.showText(text, value);
    }

    /**
     * This shows the URL's decoded last path segment with any "/" plus the item's name removed, or
     * the whole URL when it has no path. Without a URL, AuthStore supplies a name instead.
     */
    private String sourceText(DownloadItem di) {
        String url = sourceUrl(di);

        if (url.length() != 0) {
            String segment = Uri.parse(url).getLastPathSegment();
            // getLastPathSegment gives the decoded segment or null. If the segment decodes to
            // "a/file.zip" and the name is "file.zip", the result is "a". A null segment falls
            // back to the full URL.
            return segment != null ? segment.replace("/" + di.name, "") : url;
        } else {
            return AuthStore.getSourceName(di);
        }
    }

    /**
     * Prefers the item's own sourceUrl and asks AuthStore only when it is empty. If both are
     * empty, sourceText shows AuthStore's source name instead.
     */
    private static String sourceUrl(DownloadItem di) {
        if (di.sourceUrl.length() != 0) {
            return di.sourceUrl;
        } else {
            return AuthStore.getSourceUrl(di);
        }
    }

    /**
     * Builds a "; "-separated list of the option labels that apply, in a fixed order, then cuts
     * the trailing separator. Two matching options give "A; B; ", trimmed to "A; B".
     */
    private static String optionsText(DownloadItem di) {
        String s = "";

        if (AuthStore.hasOptionS111(di)) {
            s += AppUtils.getString(R.string.s111) + "; ";
        }

        if (AuthStore.hasOptionS110(di)) {
            s += AppUtils.getString(R.string.s110) + "; ";
        }

        if (AuthStore.hasOptionS104(di)) {
            s += AppUtils.getString(R.string.s104) + "; ";
        }

        if (AuthStore.hasOptionS103(di)) {
            s += AppUtils.getString(R.string.s103) + "; ";
        }

        if (AuthStore.hasOptionS273(di)) {
            s += AppUtils.getString(R.string.s273) + "; ";
        }

        if (AuthStore.hasOptionS274(di)) {
            s += AppUtils.getString(R.string.s274) + "; ";
        }

        // Removes the two characters of the final "; ". Without this the text would end in a
        // separator.
        if (s.endsWith("; ")) {
            s = s.substring(0, s.length() - 2);
        }

        // A non-empty list goes through formatLabel; an empty one becomes the s076 string, which
        // updateViews treats as "nothing to show".
        return (s.length() != 0) ? AppUtils.formatLabel(s) : AppUtils.getString(R.string.s076);
    }

    private static String limitsText(DownloadItem di) {
        String s = "";

        // Only a stream mode of exactly 1 adds the s122 label. Other values add nothing.
        if (AuthStore.streamMode(di) == 1) {
            s += AppUtils.getString(R.string.s122) + "; ";
        }

        if (AuthStore.isAutoRetry(di)) {
            s += AppUtils.getString(R.string.s204) + "; ";
        }

        if (AuthStore.isWifiOnly(di)) {
            s += AppUtils.getString(R.string.s290) + "; ";
        }

        if (s.endsWith("; ")) {
            s = s.substring(0, s.length() - 2);
        }

        return (s.length() != 0) ? AppUtils.formatLabel(s) : AppUtils.getString(R.string.s076);
    }

    /**
     * Lists the MD5 and SHA-1 values that are non-empty, with literal labels, for example "MD5: x;
     * SHA-1: y". If both are empty the result is the s076 string.
     */
    private static String hashText(DownloadItem di) {
        String s = "";

        if (di.md5.length() != 0) {
            s += "MD5: " + di.md5 + "; ";
        }

        if (di.sha1.length() != 0) {
            s += "SHA-1: " + di.sha1 + "; ";
        }

        if (s.endsWith("; ")) {
            s = s.substring(0, s.length() - 2);
        }

        return (s.length() != 0) ? AppUtils.formatLabel(s) : AppUtils.getString(R.string.s076);
    }

    /**
     * Without a proxy the result is the s076 string. With one, host and port are joined by "/"
     * (host h and port 8080 give "h/8080"), and option labels follow only in that case.
     */
    private static String proxyText(DownloadItem di) {
        String s = "";

        if (AuthStore.hasProxy(di)) {
            s += AuthStore.getProxyHost(di) + "/" + AuthStore.getProxyPort(di) + "; ";

            if (AuthStore.hasProxyOptionS255(di)) {
                s += AppUtils.getString(R.string.s255) + "; ";
            }

            if (AuthStore.hasProxyOptionS256(di)) {
                s += AppUtils.getString(R.string.s256) + "; ";
            }

            if (AuthStore.hasProxyOptionS258(di)) {
                s += AppUtils.getString(R.string.s258) + "; ";
            }

            if (AuthStore.hasProxyOptionS260(di)) {
                s += AppUtils.getString(R.string.s260) + "; ";
            }

            if (AuthStore.hasProxyOptionS262(di)) {
                s += AppUtils.getString(R.string.s262) + "; ";
            }

            if (AuthStore.hasProxyOptionS715(di)) {
                s += AppUtils.getString(R.string.s715) + "; ";
            }
        }

        // Removes the trailing "; ", which is present whenever the host/port entry was added.
        if (s.endsWith("; ")) {
            s = s.substring(0, s.length() - 2);
        }

        return (s.length() != 0) ? AppUtils.formatLabel(s) : AppUtils.getString(R.string.s076);
    }

    /**
     * Row containers whose visibility updateViews sets on every tick, one per property.
     */
    private LinearLayout rowCategory;
    private LinearLayout rowName;
    private LinearLayout rowStatus;
    private LinearLayout rowSource;
    private LinearLayout rowDescription;
    private LinearLayout rowSize;
    private LinearLayout rowDownloaded;
    private LinearLayout rowRemaining;
    private LinearLayout rowLimit;
    private LinearLayout rowProgress;
    private LinearLayout rowUploaded;
    private LinearLayout rowTotalUploaded;
    private LinearLayout rowConnections;
    private LinearLayout rowMaxSpeed;
    private LinearLayout rowComment;
    private LinearLayout rowOptions;
    private LinearLayout rowProxy;
    private LinearLayout rowLimits;
    private LinearLayout rowResume;
    private LinearLayout rowCreated;
    private LinearLayout rowModified;
    private LinearLayout rowCompleted;
    private LinearLayout rowFlags;
    private LinearLayout rowHashList;

    /**
     * Value views filled through showRow while their row is visible.
     */
    private TextView textCategory;
    private TextView textName;
    private TextView textStatus;
    private TextView textSource;
    private TextView textDescription;
    private TextView textSize;
    private TextView textDownloaded;
    private TextView textRemaining;
    private TextView textLimit;
    private TextView textProgress;
    private TextView textUploaded;
    private TextView textTotalUploaded;
    private TextView textConnections;
    private TextView textMaxSpeed;
    private TextView textComment;
    private TextView textOptions;
    private TextView textProxy;
    private TextView textLimits;
    private TextView textResume;
    private TextView textCreated;
    private TextView textModified;
    private TextView textCompleted;
    private TextView textFlags;
    private TextView textHashList;

    /**
     * Preference checkboxes, visible only in details mode. Each is checked from, and toggles, the
     * preference keyed by "S" plus its id suffix.
     */
    private CheckBox checkCategory;
    private CheckBox checkName;
    private CheckBox checkStatus;
    private CheckBox checkSource;
    private CheckBox checkDescription;
    private CheckBox checkSize;
    private CheckBox checkDownloaded;
    private CheckBox checkRemaining;
    private CheckBox checkLimit;
    private CheckBox checkProgress;
    private CheckBox checkUploaded;
    private CheckBox checkTotalUploaded;
    private CheckBox checkConnections;
    private CheckBox checkMaxSpeed;
    private CheckBox checkComment;
    private CheckBox checkOptions;
    private CheckBox checkProxy;
    private CheckBox checkLimits;
    private CheckBox checkResume;
    private CheckBox checkCreated;
    private CheckBox checkModified;
    private CheckBox checkCompleted;
    private CheckBox checkFlags;
    private CheckBox checkHashList;
}
