/*
 * Trampoline activity: copies the intent that started it, points the copy at the editor activity
 * in the com.dv.get package, starts it, and closes itself at once.
 */
package com.dv.adm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.dv.get.AppUtils;

public class AEditor extends Activity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Set only when empty, because the forwarded intent's component is built from this context.
    if (AppUtils.appContext == null)
    AppUtils.appContext = getApplicationContext();

    // Forward the launch intent to the editor in the main package
    Intent intent = new Intent(getIntent());
    intent.setComponent(new ComponentName(AppUtils.appContext, com.dv.get.AEditor.class));
    AppUtils.startActivity(intent);

    finish();
  }

}
