/*
 * A dialog activity with two modes, chosen from its launch extras. With no "name" and a valid
 * "pos", it lists the apps that accept ACTION_SEND and sends the chosen one that download's link
 * as a stream extra. With a "name", it shows the matching hint with a single OK button, which for
 * two hints also opens a system settings screen. showNote starts hint mode at most once per
 * process and turns that hint off, while launchForPosition starts share mode. A failure to set the
 * theme or layout closes the activity at once.
 */
package com.dv.get;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dv.get.download.ConfigWriter;
import com.dv.get.download.DownloadItem;
import com.souca.idm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ANote extends AppCompatActivity {

  public static void showNote(String name) {
    // Both gates must pass. Both are cleared before launching, so any later call does nothing,
    // whatever the name.
    if (noteShown && AppUtils.isNoteEnabled(name)) {
      noteShown = false;
      AppUtils.setNoteEnabled(name, false);
      AppUtils.startActivity(new Intent(AppUtils.appContext, ANote.class)
                  .putExtra("name", name));
    }
  }

  /**
   * No range check here; onCreate closes quietly when pos is outside the download list.
   */
  public static void launchForPosition(int pos) {
    AppUtils.startActivity(new Intent(AppUtils.appContext, ANote.class)
                .putExtra("pos", pos));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Theme must be set before super.onCreate to take effect; on failure super is still called
    // before finish, as Android requires.
    try {
      AppUtils.init(getApplicationContext());
      setTheme(AppUtils.getThemeId());
    }
    catch (Throwable e) { super.onCreate(savedInstanceState); finish(); return; }

    super.onCreate(savedInstanceState);
    // Must precede setContentView, which both modes call below.
    supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

    Intent intent = getIntent();
    if (intent == null) { finish(); return; }

    final String note = intent.getStringExtra("name");
    // Defaults to -1 when absent, which fails the pos >= 0 test and so never selects share mode.
    int pos = intent.getIntExtra("pos", -1);

    // Share the link of the download at the given position with a chosen app
    if ((note == null) && (pos >= 0) && (pos < ConfigWriter.getCount())) {
      final DownloadItem item = ConfigWriter.getItem(pos);

      try { setContentView(R.layout.activity_dialog); }
      catch (Throwable e) { finish(); return; }

      ((TextView) findViewById(R.id.dialog_title))
          .setText(R.string.s110);

      ((RelativeLayout) findViewById(R.id.dialog_butts))
          .setVisibility(View.GONE);

      // Keeps each app's package and activity so a click at a list position can address that exact
      // component.
      final ArrayList<ShareTarget> targets = new ArrayList<>();

      try {
        PackageManager pm = AppUtils.appContext.getPackageManager();
        // Matches activities handling ACTION_SEND for any MIME type.
        List<ResolveInfo> lri = pm.queryIntentActivities(
            new Intent(Intent.ACTION_SEND).setType("*/*"), 0);

        for (ResolveInfo ri : lri) {
          ShareTarget t = new ShareTarget();
          t.icon = ri.loadIcon(pm);
          t.label = ri.loadLabel(pm);
          t.packageName = ri.activityInfo.packageName;
          t.activityName = ri.activityInfo.name;
          targets.add(t);
        }
      }
      catch (Throwable e) {}

      // A query failure is swallowed, leaving the list short or empty. Row keys "name" and "path"
      // actually carry the icon and the label.
      ArrayList data = new ArrayList(targets.size());

      for (ShareTarget t : targets) {
        HashMap map = new HashMap();
        map.put("name", t.icon);
        map.put("path", t.label);
        data.add(map);
      }

      SimpleAdapter adapter = new SimpleAdapter(
                                  this, data,
                                  R.layout.item_share,
                                  new String [] { "name", "path" },
                                  new int [] { R.id.share_image, R.id.share_label }
                              );
      // The default SimpleAdapter binding cannot put a Drawable into an ImageView, so this binder
      // does it.
      adapter.setViewBinder(new ShareIconBinder());

      ListView list = (ListView) findViewById(R.id.dialog_list);
      list.setVisibility(View.VISIBLE);

      AppUtils.styleList(list);
      AppUtils.setPadding(list, 0, 0, 0, R.dimen.dialog_norm);

      list.setAdapter(adapter);
      list.setDividerHeight(0);
      list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // Rows were built in target order, so the clicked position indexes the same app.
          ShareTarget t = targets.get(position);
          // Uses the redirect URL when it is non-empty, otherwise the original URL.
          String link = item.redirectUrl.length() != 0 ? item.redirectUrl : item.url;
          try {
            AppUtils.startActivity(new Intent(Intent.ACTION_SEND)
                       .setType("*/*")
                       .setClassName(t.packageName, t.activityName)
                       .putExtra(Intent.EXTRA_STREAM, Uri.parse(link)));
          }
          catch (Throwable e) { AppUtils.toast(R.string.s063); }
          // Closes whether the launch worked or a toast reported the failure.
          finish();
        }
      });
      // Keeps share mode from falling through into hint mode.
      return;
    }

    // Also reached with no name and an out-of-range pos; nothing to show then.
    if ((note == null) || (note.length() == 0)) { finish(); return; }

    try {
      setContentView(R.layout.activity_dialog);
      // Touching outside does not dismiss the hint.
      setFinishOnTouchOutside(false);
    }
    catch (Throwable e) { finish(); return; }

    // Stays 0 for an unknown name, which closes the activity below.
    int mess = 0;

    switch (note) {
      case "NOTE_POWERMD"  : mess = R.string.s660; break;
      case "NOTE_KITKATE"  : mess = R.string.s394; break;
      case "NOTE_BATTERY"  : mess = R.string.s661; break;
      case "NOTE_BADLINK"  : mess = R.string.s392; break;
      case "NOTE_BIGSIZE"  : mess = R.string.s391; break;
      case "NOTE_SMARTDL"  : mess = R.string.s393; break;
    }

    if (mess == 0) { finish(); return; }

    TextView title = (TextView) findViewById(R.id.dialog_title);
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
    title.setText(R.string.s390);

    TextView body = (TextView) findViewById(R.id.dialog_mess);
    body.setVisibility(View.VISIBLE);
    body.setText(mess);

    // Only the OK button remains.
    findViewById(R.id.dialog_canc).setVisibility(View.GONE);

    Button okay = (Button) findViewById(R.id.dialog_okay);
    AppUtils.setButtonText(okay, R.string.s018);
    AppUtils.setButtonEnabled(okay, true);
    okay.setOnClickListener(new View.OnClickListener() {
      public final void onClick(View v) {
        // Some notes open the matching system settings screen
        switch (note) {
          case "NOTE_POWERMD": {
            AppUtils.startActivity(new Intent("android.settings.BATTERY_SAVER_SETTINGS"));
            break;
          }
          case "NOTE_BATTERY": {
            AppUtils.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
            break;
          }
        }
        // Finishing is posted 50 ms later on this thread's Handler instead of happening
        // immediately.
        new Handler().postDelayed(new Runnable() { public void run() { finish(); } }, 50L);
      }
    });
  }

  // Only one note is shown per process
  private static boolean noteShown = true;

  /**
   * Holds the values read from one ResolveInfo.
   */
  private final class ShareTarget {
    public Drawable icon;
    public CharSequence label;
    public String packageName;
    public String activityName;
  }

  private final class ShareIconBinder implements SimpleAdapter.ViewBinder
  {
    /**
     * Returning true marks the view as bound by this binder.
     */
    public final boolean setViewValue(View view, Object data, String text) {
      switch (view.getId()) {
        case R.id.share_image: {
          ((ImageView) view).setImageDrawable((Drawable) data); return true;
        }
        case R.id.share_label: {
          ((TextView) view).setText((CharSequence) data); return true;
        }
      }
      // Other ids fall back to SimpleAdapter's own binding.
      return false;
    }
  }

}
