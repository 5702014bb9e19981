/*
 * Runs Main through Robolectric from the package's launch intent after seeding two download tasks
 * through MainTest.fresh. It then prints the launched class name, the content description of each
 * button-bar child, one line per task row, and whether the speed graph is visible. Nothing is
 * asserted: the output is the result.
 */
package com.dv.get;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dv.get.download.DownloadItem;
import com.souca.idm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the program: Main, as Android starts a launcher activity, with two tasks; prints what the screen holds.
 *  Run: mvn -B -q test -Dtest=StartMain */
@RunWith(RobolectricTestRunner.class)
public class StartMain {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadItem done = new DownloadItem().init("http://127.0.0.1:8080/notes.pdf", "notes.pdf");
        // The size and downloaded count are both 1 << 20 (1048576), so this task's progress is
        // complete, alongside state 2; the other task keeps whatever init set.
        done.state = 2; done.size = done.downloaded = 1 << 20;
        // The tasks are seeded before the activity is built, so Main finds both of them when it
        // fills its list during setup.
        MainTest.fresh(new DownloadItem().init("http://127.0.0.1:8080/video.mp4", "video.mp4"), done);
        // This intent only supplies the component name printed below; the activity actually built
        // is Main, as passed to buildActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Main main = Robolectric.buildActivity(Main.class, launch).setup().get();
        System.out.println("Started " + launch.getComponent().getClassName());
        ViewGroup bar = main.findViewById(R.id.main_bar);
        StringBuilder b = new StringBuilder("Buttons:");
        for (int i = 0; i < bar.getChildCount(); i++) b.append(" [").append(bar.getChildAt(i).getContentDescription()).append(']');
        System.out.println(b);
        ListView list = main.findViewById(R.id.main_list);
        System.out.println("Tasks (" + list.getCount() + "):");
        for (int i = 0; i < list.getCount(); i++)
            System.out.println("  " + ((TextView) list.getAdapter().getView(i, null, list)).getText().toString().replace("\n", " | "));
        System.out.println("Speed graph " + (main.findViewById(R.id.main_graph).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }
}
