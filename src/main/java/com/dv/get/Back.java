/*
 * Runs as an Android service that keeps downloads going and reports on them while the app's
 * screens may be closed. onCreate loads preferences, builds an ongoing foreground notification
 * with optional action buttons, inflates a three-row overlay window, registers a broadcast
 * receiver and finally starts the Monitor task. Monitor ticks about once a second on a pool
 * thread: it refreshes the scheduler, counts idle time toward auto exit and watches the clipboard
 * for links. Each tick also publishes progress, so onProgressUpdate redraws the overlay and the
 * notification on the main thread. onStartCommand starts items chosen by a "pos" extra, and
 * onDestroy cancels the task, saves and stops every item, and removes the notification, overlay
 * and receiver.
 */
package com.dv.get;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.dv.get.all.CustomGraph;
import com.dv.get.all.ReceiverAdd;
import com.dv.get.all.ReceiverBrow;
import com.dv.get.all.ReceiverExit;
import com.dv.get.all.ReceiverPlan;
import com.dv.get.all.ReceiverPref;
import com.dv.get.all.ReceiverStart;
import com.dv.get.all.ReceiverStop;
import com.dv.get.download.BookmarkFiles;
import com.dv.get.download.ConfigWriter;
import com.dv.get.download.DownloadItem;
import com.dv.get.download.Scheduler;
import com.dv.get.download.Session;
import com.souca.idm.R;

public class Back extends Service {

    /**
     * Both strings are read once in onCreate. onProgressUpdate compares the notification title
     * against appName and the body against readyText to decide what goes into the subtext and the
     * content text.
     */
    private String appName, readyText;
    /**
     * Null when notifications are disabled or building them failed; onProgressUpdate then returns
     * before touching the notification.
     */
    private NotificationCompat.Builder notification;
    /**
     * Rotation state for the notification: titleStep counts ticks from 1 to 5 for the current item
     * and titleIndex is the 1-based position of the shown item. Resetting them to 5 and 0 makes
     * the next rotating tick move straight to item 1 (5 becomes 6, which is over 5, so the step
     * becomes 1 and the index becomes 1).
     */
    private volatile int titleStep, titleIndex;
    /**
     * Rebuilt for each overlay row and shared by that row's text view and bar image.
     */
    private RelativeLayout.LayoutParams barParams;

    public static Intent lastIntent;
    public static ClipboardManager clipboard;
    /**
     * While false, the next tick rebuilds the overlay from the current preferences;
     * onProgressUpdate sets it true once they are applied, or once the overlay has been hidden
     * because it is switched off.
     */
    public static boolean topHidden;
    /**
     * True from the end of onCreate until onDestroy. The notification is posted only while it is
     * true, so a progress update that runs after onDestroy does not repost the cancelled
     * notification.
     */
    public static volatile boolean running;
    /**
     * idleTicks counts one-second ticks toward auto exit, tickCounter runs from 0 to 8 between
     * scheduler updates, and cycleCounter runs from 0 to 2 between full updates.
     */
    public static volatile int idleTicks, tickCounter, cycleCounter;

    private WindowManager windowManager;
    private WindowManager.LayoutParams windowParams;
    private ViewGroup topLayout;
    private TextView[] topTexts = new TextView[3];
    private ImageView[] topBars = new ImageView[3];
    private RelativeLayout[] topRows = new RelativeLayout[3];
    /**
     * Each row draws into its own bitmap that is topWidth pixels wide and 1 pixel high; FIT_XY
     * stretches it to the bar's height.
     */
    private Canvas[] barCanvases = new Canvas[3];
    private Bitmap[] barBitmaps = new Bitmap[3];
    /**
     * Tells whether topLayout has already been added to the window manager, which decides between
     * addView and updateViewLayout; onCreate resets it.
     */
    private boolean topAttached;
    /**
     * barPaint fills the bar background and progressPaint fills the downloaded part; both get
     * their colours during a rebuild.
     */
    private Paint barPaint = new Paint(), progressPaint = new Paint();

    private Deep stateReceiver;
    private Monitor monitor;

    /**
     * doInBackground runs the one-second loop on a pool thread, while onProgressUpdate runs on the
     * main thread. The fields below are used only by onProgressUpdate and are reused from tick to
     * tick.
     */
    final public class Monitor extends AsyncTask {
        private StringBuilder textBuilder = new StringBuilder();
        /**
         * i counts rows and items in both loops of onProgressUpdate, and length is the number of
         * active tasks that is shown as the notification number.
         */
        private int i, queuedCount, activeCount, length;
        private String notifTitle;
        private DownloadItem currentItem;

        private Void runLoop() {
            cycleCounter = 0;
            tickCounter = 0;
            titleStep = 5;
            titleIndex = 0;
            idleTicks = 0;

            // text keeps the last clipboard content seen. Reading it before the loop means a link
            // that is already on the clipboard at startup is not captured.
            String text = "", text2;
            CustomGraph.reset();

            // Any failure while reading the clipboard sets it to null, which turns off watching
            // until onCreate fetches the clipboard again.
            if (clipboard != null) try {
                if (clipboard.hasText()) {
                    CharSequence s = clipboard.getText();
                    if (s != null) text = s.toString();
                }
            } catch (Throwable ignored) {
                clipboard = null;
            }

            // The loop runs while AppHelper.keepRunning is true. The idle exit clears it, which ends
            // the loop and reaches stopSelf below. A cancel from onDestroy interrupts the sleep
            // and leaves the loop with keepRunning still true, so stopSelf is not called a second
            // time.
            while (AppHelper.keepRunning && !isCancelled()) {
                // onDestroy calls cancel(true), which interrupts this sleep and lands here.
                try { Thread.sleep(1000); }
                catch (InterruptedException e) { break; }

                // publishProgress with no values schedules onProgressUpdate on the main thread; a
                // failure is ignored so the loop keeps ticking.
                try { publishProgress(); } catch (Throwable ignored) {}
                if (AppHelper.hasFlag("SGRAPH")) CustomGraph.updateSamples();

                // Every 9th tick updates the scheduler: ticks 9 and 18 pass only the items from
                // getItems(1), and tick 27 passes getAll and resets the cycle.
                if (++tickCounter == 9) {
                    tickCounter = 0;
                    if (++cycleCounter == 3) {
                        cycleCounter = 0;
                        Scheduler.update(ConfigWriter.getAll());
                    } else Scheduler.update(ConfigWriter.getItems(1));
                }

                // auto exit after the configured idle minutes
                if (Pref.autoExitMinutes != 0 && !Pref.scheduleEnabled) {
                    // The idle count restarts whenever the main screen is visible or countTasks(1)
                    // is non-zero. Otherwise it grows by one per second, so an autoExitMinutes of
                    // 5 clears keepRunning after 300 idle ticks, which ends the loop and reaches
                    // stopSelf.
                    if (Main.visible || ConfigWriter.countTasks(1) != 0) idleTicks = 0;
                    else if (++idleTicks >= Pref.autoExitMinutes * 60) AppHelper.keepRunning = false;
                }

                if (Pref.watchClipboard && clipboard != null) try {
                    if (clipboard.hasText()) {
                        CharSequence s = clipboard.getText();
                        // Clipboard texts shorter than 7 characters are ignored.
                        if (s != null && s.length() >= 7) {
                            text2 = s.toString();
                            // The comparison ignores case. After a capture, the clipboard is
                            // rewritten to the stored text, which ends in a space, so on the next
                            // tick it matches and the same link is not captured again.
                            if (text2.compareToIgnoreCase(text) != 0) {
                                text = text2 + " ";
                                text2 = text2.replace("\r", "");
                                // Only the first line is checked, with carriage returns removed;
                                // when the text starts with a newline, lineEnd is 0 and the whole
                                // text is kept.
                                int lineEnd = text2.indexOf("\n");
                                if (lineEnd > 0) text2 = text2.substring(0, lineEnd).trim();
                                // The text is captured only when it is a link whose extracted name
                                // has a non-zero file type.
                                if (AppHelper.isLink(text2) && AppHelper.fileType(AppHelper.extractName(text2)) != 0) {
                                    clipboard.setText(text);
                                    // The editor is opened with the link only when the main screen
                                    // is hidden and the editor is not already open.
                                    if (!Main.visible && !AEditor.open) AppHelper.startActivity(new Intent(AppHelper.appContext, AEditor.class)
                                        .putExtra(Intent.EXTRA_TEXT, text2));
                                }
                            }
                        }
                    }
                } catch (Throwable ignored) { clipboard = null; }

            }

            if (!AppHelper.keepRunning) stopSelf();
            return null;
        }

        /**
         * AsyncTask's worker entry point; it simply runs the loop.
         */
        @Override
        final protected Object doInBackground(Object[] params) { return runLoop(); }

        @Override
        final protected void onProgressUpdate(Object[] values) {
            // The overlay is drawn only when it is enabled in preferences and the layout was
            // inflated in onCreate.
            if (Pref.topWindow && topLayout != null) {
                if (!topHidden) {
                    topHidden = true;
                    for (i = 0; i != 3; ++i) {

                        barPaint.setColor(Pref.topBackColor);
                        progressPaint.setColor(Pref.topProgressColor);

                        // A text size of 0 hides the text of every row, leaving only the bars.
                        if (Pref.topTextSize == 0) topTexts[i].setVisibility(View.GONE);
                        else {
                            topTexts[i].setVisibility(View.VISIBLE);
                            topTexts[i].setTextSize(Pref.topTextSize);
                            topTexts[i].setTextColor(Pref.topTextColor);
                        }

                        // A fresh bitmap and canvas are made on each rebuild, so a changed
                        // topWidth takes effect.
                        barBitmaps[i] = Bitmap.createBitmap(Pref.topWidth, 1, Bitmap.Config.ARGB_8888);
                        barCanvases[i] = new Canvas(barBitmaps[i]);
                        topBars[i].setScaleType(ImageView.ScaleType.FIT_XY);

                        // A width equal to the screen width becomes MATCH_PARENT; any other width
                        // is used as exact pixels, and every row is topHeight high.
                        barParams = new RelativeLayout.LayoutParams(
                            Pref.topWidth != Pref.screenWidth() ? Pref.topWidth : ViewGroup.LayoutParams.MATCH_PARENT,
                            Pref.topHeight);
                        topTexts[i].setLayoutParams(barParams);
                        topBars[i].setLayoutParams(barParams);
                    }

                    // Because the window is not focusable and not touchable, input passes through
                    // to whatever is below it.
                    windowParams = new WindowManager.LayoutParams(
                        Pref.topWidth == Pref.screenWidth() ? ViewGroup.LayoutParams.MATCH_PARENT : Pref.topWidth, ViewGroup.LayoutParams.WRAP_CONTENT,
                        (Build.VERSION.SDK_INT >= 26) ?
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                        (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE),
                        PixelFormat.TRANSLUCENT);

                    // The horizontal and vertical gravity bits are ORed together, for example
                    // topAlignX 1 with topAlignY 0 gives RIGHT | TOP, and topX and topY are then
                    // offsets from that corner.
                    windowParams.gravity = Pref.topAlignX == 0 ? Gravity.LEFT : Gravity.RIGHT;
                    windowParams.gravity |= Pref.topAlignY == 0 ? Gravity.TOP : Gravity.BOTTOM;

                    // topAlpha is a percentage, so 75 gives an alpha of 0.75.
                    windowParams.alpha = Pref.topAlpha / 100.0f;
                    windowParams.x = Pref.topX;
                    windowParams.y = Pref.topY;

                    // If adding or updating the view fails, the overlay is switched off and the
                    // setting is saved under "TOPW_FLAG", so later ticks take the hiding branch
                    // instead.
                    try {
                        if (!topAttached) {
                            topAttached = true;
                            windowManager.addView(topLayout, windowParams);
                        } else windowManager.updateViewLayout(topLayout, windowParams);
                    } catch (Throwable ignored) {
                        AppHelper.putBoolean("TOPW_FLAG", Pref.topWindow = false);
                    }
                }

                // Rows are filled from the items in getItems(1), up to three of them.
                i = 0;
                for (DownloadItem item: ConfigWriter.getItems(1)) {
                    // A missing bitmap clears topHidden so the next tick rebuilds; setting i to 0
                    // hides the overlay for this tick.
                    if (barBitmaps[i] == null || barCanvases[i] == null) {
                        topHidden = false;
                        i = 0;
                        break;
                    }

                    textBuilder.setLength(0);
                    // The full-width background is repainted every tick before the progress part,
                    // so a shrinking value leaves no trace. For example, topWidth 200, downloaded 50 and
                    // size 100 give a progress width of 199*50/100 = 99.
                    barCanvases[i].drawRect(0, 0, (Pref.topWidth - 1), 1, barPaint);

                    // Only items in phase 0 show statistics and progress. Other phases show just
                    // the name over an empty bar.
                    if (item.phase == 0) {
                        // The percentage, total, remaining time and progress fill all need a known
                        // size, so each is skipped when size is 0.
                        if (Pref.topPercent && item.size != 0) try {
                            textBuilder.append(" ").append(AppHelper.getPercent(item)).append("%");
                        } catch (Throwable ignored) {}
                        if (Pref.topDone) textBuilder.append(" ").append(AppHelper.formatSize(item.chunks.getDownloaded()));
                        // When the downloaded amount is also shown, "/" joins the total to it, as
                        // in "5 MB/10 MB"; the same rule joins remaining time to elapsed time.
                        if (Pref.topTotal && item.size != 0)
                            textBuilder.append(Pref.topDone ? "/" : " ").append(AppHelper.formatSize(item.size));
                        if (Pref.topSpeed) textBuilder.append(" ").append(AppHelper.formatSpeed(item.speed));
                        if (Pref.topTime) textBuilder.append(" ").append(AppHelper.formatTime(item.elapsed));
                        if (Pref.topLeft && item.size != 0)
                            textBuilder.append(Pref.topTime ? "/" : " ").append(AppHelper.formatTime(item.remaining));
                        if (item.size != 0) try {
                            barCanvases[i].drawRect(0, 0, (Pref.topWidth - 1) * item.downloaded / item.size, 1, progressPaint);
                        } catch (Throwable ignored) {}
                    }

                    // The item name always comes last, after any statistics.
                    textBuilder.append(" ").append(item.name);
                    topTexts[i].setText(textBuilder);
                    topBars[i].setImageBitmap(barBitmaps[i]);
                    // i moves to the next row only after this row has been filled.
                    topRows[i++].setVisibility(View.VISIBLE);

                    if (i == 3) break;
                }

                // && binds tighter than ||, so the overlay is hidden when no row was filled, or
                // when the main screen is visible with its list showing. Otherwise the unused
                // rows, for example rows 2 and 3 when a single item is active, are cleared and
                // hidden.
                if (i == 0 || Main.visible && Main.listVisible) topLayout.setVisibility(View.GONE);
                else {
                    for (; i != 3; ++i) {
                        topTexts[i].setText(null);
                        topBars[i].setImageBitmap(null);
                        topRows[i].setVisibility(View.GONE);
                    }
                    topLayout.setVisibility(View.VISIBLE);
                }
            } else if (!topHidden && topLayout != null) {
                topHidden = true;
                topLayout.setVisibility(View.GONE);
            }

            if (!Pref.notifEnabled || notification == null) return;
            currentItem = null;
            textBuilder.setLength(0);
            notifTitle = appName;

            // length starts as the active task count; the summary and schedule branches set it to
            // 0 so no number or per-item progress is shown.
            length = ConfigWriter.countTasks(1);

            // In schedule mode the body shows the start and stop times, and the rotation is reset.
            if (Pref.scheduleEnabled) {
                titleStep = 5;
                titleIndex = 0;
                textBuilder.append(AppHelper.formatTime(Pref.scheduleStart)).append("  |  ").append(AppHelper.formatTime(Pref.scheduleStop));
            } else if (Pref.notifSummary || length == 0) {
                titleStep = 5;
                titleIndex = 0;
                length = 0;
                queuedCount = ConfigWriter.getList(0).size();
                activeCount = ConfigWriter.getList(1).size();

                if (queuedCount == 0 && activeCount == 0) textBuilder.append(readyText);

                if (queuedCount != 0) textBuilder.append(AppHelper.getString(R.string.s027) + " " + queuedCount);
                if (activeCount != 0) {
                    if (queuedCount != 0) textBuilder.append("  |  ");
                    textBuilder.append(AppHelper.getString(R.string.s028) + " " + activeCount);
                }
            } else {
                // each item stays in the notification for five ticks
                if (++titleStep > 5) {
                    titleStep = 1;
                    ++titleIndex;
                }
                // The index wraps back to 1 after the last item; with length 2, items 1 and 2 are
                // each shown for five ticks and then the third advance returns to item 1.
                if (titleIndex > length) titleIndex = 1;

                i = 0;
                // Walks the active items to the titleIndex-th one; every branch below ends with
                // break once that item is handled.
                for (DownloadItem item: ConfigWriter.getItems(1)) {
                    if (++i == titleIndex) {
                        currentItem = item;
                        notifTitle = item.name;
                        // With more than one active item the title is numbered, as in "2. name".
                        if (length != 1) notifTitle = i + ". " + notifTitle;

                        // In phase 2 the bar shows allocated against size, both divided by 1024
                        // before the int cast.
                        if (item.phase == 2) {
                            notification.setProgress(
                                (int) (currentItem.size / 1024),
                                (int) (currentItem.allocated / 1024), false);
                            textBuilder.append(AppHelper.getString(R.string.s059));
                            break;
                        }

                        if (item.phase == 0) {
                            // A non-zero subState shows an indeterminate bar with a status text;
                            // only case 1 adds retryWait. Any other value leaves the text empty.
                            if (item.subState != 0) {
                                notification.setProgress(0, 0, true);
                                switch (item.subState) {
                                    case 1:
                                        textBuilder.append(AppHelper.getString(R.string.s206)).append(" ")
                                        .append(item.retryWait).append(" ").append(AppHelper.getString(R.string.s223));
                                        break;
                                    case 2:
                                        textBuilder.append(AppHelper.getString(R.string.s053));
                                        break;
                                    case 3:
                                        textBuilder.append(AppHelper.getString(R.string.s738));
                                        break;
                                    case 4:
                                        textBuilder.append(AppHelper.getString(R.string.s739));
                                        break;
                                }
                                break;
                            }

                            // A non-null headerChunk also shows an indeterminate bar with its own
                            // status text.
                            if (item.headerChunk != null) {
                                notification.setProgress(0, 0, true);
                                textBuilder.append(AppHelper.getString(R.string.s052));
                                break;
                            }

                            // An unknown size (0) gives an indeterminate bar; otherwise downloaded
                            // is shown against size, both divided by 1024.
                            if (item.size == 0) notification.setProgress(0, 0, true);
                            else notification.setProgress(
                                (int) (currentItem.size / 1024),
                                (int) (currentItem.downloaded / 1024), false);

                            // Every part begins with the five-character "  |  " except the "/"
                            // joins, which always follow a part. The delete below therefore
                            // removes exactly the first separator; with no parts it runs on an
                            // empty builder, and StringBuilder.delete clamps the end to the
                            // length.
                            if (Pref.notifPercent && item.size != 0) try {
                                textBuilder.append("  |  ").append(AppHelper.getPercent(item)).append("%");
                            } catch (Throwable ignored) {}
                            if (Pref.notifDone) try {
                                textBuilder.append("  |  ").append(AppHelper.formatSize(item.chunks.getDownloaded()));
                            } catch (Throwable ignored) {}
                            if (Pref.notifTotal && item.size != 0) try {
                                textBuilder.append(Pref.notifDone ? "/" : "  |  ").append(AppHelper.formatSize(item.size));
                            } catch (Throwable ignored) {}
                            if (Pref.notifSpeed) try {
                                textBuilder.append("  |  ").append(AppHelper.formatSpeed(item.speed));
                            } catch (Throwable ignored) {}
                            if (Pref.notifTime) try {
                                textBuilder.append("  |  ").append(AppHelper.formatTime(item.elapsed));
                            } catch (Throwable ignored) {}
                            if (Pref.notifLeft && item.size != 0) try {
                                textBuilder.append(Pref.notifTime ? "/" : "  |  ").append(AppHelper.formatTime(item.remaining));
                            } catch (Throwable ignored) {}
                            // drop the leading separator
                            textBuilder.delete(0, 5);
                        }
                        break;
                    }

                    if (i > 3) break;
                }
            }

            // Before API 24 the title is the item or app name and the text holds the details. From
            // API 24 the item name moves to the subtext, the details become the title, and
            // readyText fills the content text only when the app name is the title and the details
            // are something other than readyText.
            if (Build.VERSION.SDK_INT < 24)
                notification.setContentTitle(notifTitle).setContentText(textBuilder).setNumber(length);
            else
                notification.setSubText(notifTitle.compareTo(appName) != 0 ? notifTitle : null)
                .setContentTitle(textBuilder).setContentText(notifTitle.compareTo(appName) != 0 || textBuilder.toString()
                    .compareTo(readyText) == 0 ? "" : readyText);

            // The builder keeps its last progress values, so they are cleared here when no item's
            // progress applies.
            if (length == 0 || Pref.notifSummary || Pref.scheduleEnabled) notification.setProgress(0, 0, false);

            // Notification setup runs again before each post, and any failure is ignored so the
            // loop continues.
            if (running) try {
                AppHelper.initNotifications();
                AppHelper.notificationManager.notify(AppHelper.notificationId, notification.build());
            } catch (Throwable ignored) {}
        }

    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    /**
     * The "pos" extra picks what to start: -3 starts Main.pendingItems and clears them, -2 starts
     * all items, -1 starts getByType(0, type) with a default type of 7, and an index in range
     * starts one item. The default of -5, or an index out of range, starts nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            int i = intent.getIntExtra("pos", -5);
            if (i == -3 && Main.pendingItems != null) {
                ConfigWriter.start(Main.pendingItems);
                Main.pendingItems = null;
            } else if (i == -2) ConfigWriter.start(ConfigWriter.getAll());
            else if (i == -1) ConfigWriter.start(ConfigWriter.getByType(0, intent.getIntExtra("type", 7)));
            else if (i >= 0 && i < ConfigWriter.getCount()) ConfigWriter.getItem(i).start();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        // The order matters: preferences and context come first, then the notification, overlay
        // and receiver, and the monitor last.
        super.onCreate();

        // When no UI has run yet, the context is set here and keepRunning is set true, because the
        // monitor loop only runs while it is true.
        if (AppHelper.appContext == null) {
            AppHelper.appContext = getApplicationContext();
            AppHelper.keepRunning = true;
            Pref.load();
        } if (Pref.store == null) Pref.load();
        appName = AppHelper.getString(R.string.app_main);
        readyText = AppHelper.getString(R.string.s026);
        // The result is cast to android.text.ClipboardManager, which provides hasText, getText and
        // setText.
        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        Intent intent; PendingIntent pi;

        try {
            // With notifications disabled the builder stays null; below API 18 the service still
            // calls startForeground, using an empty Notification.
            if (!Pref.notifEnabled) {
                notification = null;
                if (Build.VERSION.SDK_INT < 18) startForeground(AppHelper.notificationId, new Notification());
            } else {
                AppHelper.initNotifications();
                intent = new Intent(AppHelper.appContext, Main.class);
                intent.setAction(Intent.ACTION_MAIN)
                      .addCategory(Intent.CATEGORY_LAUNCHER);
                pi = PendingIntent.getActivity(AppHelper.appContext, 1, intent, 0);
                notification = new NotificationCompat.Builder(AppHelper.appContext, AppHelper.channelId);

                // The notification is ongoing, alerts only once and hides its timestamp, so the
                // updates on every tick stay silent.
                notification.setContentIntent(pi)
                    .setSmallIcon(Build.VERSION.SDK_INT >= 19?
                        R.drawable.note_white : R.drawable.note)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setOnlyAlertOnce(true).setShowWhen(false).setOngoing(true).setWhen(0L);

                if (Build.VERSION.SDK_INT < 24) notification.setContentTitle(appName).setContentText(readyText);
                else notification.setSubText(null).setContentTitle(readyText).setContentText("");

                // Each of the seven buttons is optional, and each sends a broadcast to its own
                // receiver with its own request code from 10 to 16; labels are added only when
                // notifButtonLabels is set.
                if (Pref.notifButtons) {
                    if (Pref.noteButton1) notification.addAction(R.drawable.stat_start, (Pref.notifButtonLabels ?
                        AppHelper.getString(R.string.s019) : null), PendingIntent.getBroadcast(
                        AppHelper.appContext, 10, new Intent(AppHelper.appContext, ReceiverStart.class), 0));
                    if (Pref.noteButton2) notification.addAction(R.drawable.stat_stop, (Pref.notifButtonLabels ?
                        AppHelper.getString(R.string.s020) : null), PendingIntent.getBroadcast(
                        AppHelper.appContext, 11, new Intent(AppHelper.appContext, ReceiverStop.class), 0));
                    if (Pref.noteButton3) notification.addAction(R.drawable.menu_new, (Pref.notifButtonLabels ?
                        AppHelper.getString(R.string.s012) : null), PendingIntent.getBroadcast(
                        AppHelper.appContext, 12, new Intent(AppHelper.appContext, ReceiverAdd.class), 0));
                    if (Pref.noteButton4) notification.addAction(R.drawable.menu_plan, (Pref.notifButtonLabels ?
                        AppHelper.getString(R.string.s250) : null), PendingIntent.getBroadcast(
                        AppHelper.appContext, 13, new Intent(AppHelper.appContext, ReceiverPlan.class), 0));
                    if (Pref.noteButton5) notification.addAction(R.drawable.menu_pref, (Pref.notifButtonLabels ?
                        AppHelper.getString(R.string.s001) : null), PendingIntent.getBroadcast(
                        AppHelper.appContext, 14, new Intent(AppHelper.appContext, ReceiverPref.class), 0));
                    if (Pref.noteButton6) notification.addAction(R.drawable.menu_brow, (Pref.notifButtonLabels ?
                        AppHelper.getString(R.string.s002) : null), PendingIntent.getBroadcast(
                        AppHelper.appContext, 15, new Intent(AppHelper.appContext, ReceiverBrow.class), 0));
                    if (Pref.noteButton7) notification.addAction(R.drawable.menu_exit, (Pref.notifButtonLabels ?
                        AppHelper.getString(R.string.s103) : null), PendingIntent.getBroadcast(
                        AppHelper.appContext, 16, new Intent(AppHelper.appContext, ReceiverExit.class), 0));
                }
                // Any failure in this block leaves notification null, which turns off the
                // notification updates.
                startForeground(AppHelper.notificationId, notification.build());
            }
        } catch (Throwable ignored) { notification = null; }

        // Starting with both flags false makes the first tick rebuild the overlay and attach it
        // with addView.
        topAttached = topHidden = false;
        // If inflating or finding the views fails, topLayout is set to null and the overlay stays
        // off for this run.
        try {
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

            topLayout = (ViewGroup) ((LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.back_topwin, null);

            topTexts[0] = (TextView) topLayout.findViewById(R.id.topText1);
            topTexts[1] = (TextView) topLayout.findViewById(R.id.topText2);
            topTexts[2] = (TextView) topLayout.findViewById(R.id.topText3);

            topBars[0] = (ImageView) topLayout.findViewById(R.id.topBar1);
            topBars[1] = (ImageView) topLayout.findViewById(R.id.topBar2);
            topBars[2] = (ImageView) topLayout.findViewById(R.id.topBar3);

            topRows[0] = (RelativeLayout) topLayout.findViewById(R.id.topLayout1);
            topRows[1] = (RelativeLayout) topLayout.findViewById(R.id.topLayout2);
            topRows[2] = (RelativeLayout) topLayout.findViewById(R.id.topLayout3);

            topLayout.setVisibility(View.GONE);
        } catch (Throwable ignored) { topLayout = null; }

        // these settings are suspended during startup and restored by the thread below
        final boolean
            savedWifiResume = Pref.wifiResume, savedWifiPause = Pref.wifiPause, savedWifiControl = Pref.wifiControl,
            savedPowerControl = Pref.powerControl, savedBatteryResume = Pref.batteryResume, savedWifiOnlyResume = Pref.wifiOnlyResume;
        final int
            savedWifiOnlyMode = Pref.wifiOnlyMode, savedChargeLimit = Pref.chargeLimit;
        // This is computed from the real chargeLimit before that setting is zeroed below.
        Deep.chargeLimitReached = Pref.chargeLimit != 0 && AppHelper.isChargeLimitReached();
        Pref.wifiResume = Pref.wifiPause = Pref.wifiControl = Pref.powerControl = Pref.batteryResume = Pref.wifiOnlyResume = false;
        Pref.wifiOnlyMode = Pref.chargeLimit = 0;

        // A snapshot of Wi-Fi state is stored for the receiver before it starts getting
        // broadcasts.
        Deep.wifiConnected = AppHelper.isWifiConnected();

        try {
            // Besides the custom widget update action, the receiver hears battery, power and Wi-Fi
            // changes. ACTION_BATTERY_CHANGED is sticky, so the current battery state arrives as
            // soon as the receiver is registered.
            stateReceiver = new Deep();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dv.get.ACTION_WIDGET_UPDATE");
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            registerReceiver(stateReceiver, filter);
        } catch (Throwable ignored) { stateReceiver = null; }

        try {
            // After about 900 ms the thread optionally starts the items from getItems(0) and shows
            // a notice, then restores the saved settings. Until then the Wi-Fi, power and battery
            // settings read as off.
            new Thread() {
                @Override
                final public void run() {
                    AppHelper.sleep(900L);
                    if (Pref.resumeOnStart) {
                        ConfigWriter.start(ConfigWriter.getItems(0));
                        AppHelper.showNotice(R.string.s288, R.string.s741);
                    }
                    Pref.wifiResume = savedWifiResume; Pref.wifiPause = savedWifiPause; Pref.wifiControl = savedWifiControl;
                    Pref.powerControl = savedPowerControl; Pref.batteryResume = savedBatteryResume; Pref.wifiOnlyResume = savedWifiOnlyResume;
                    Pref.wifiOnlyMode = savedWifiOnlyMode; Pref.chargeLimit = savedChargeLimit;
                }
            }.start();
        } catch (Throwable ignored) {}

        AppHelper.prepare();
        Scheduler.init();
        Session.init();
        BookmarkFiles.init();

        // running is set before startNext and the monitor, so notifications are posted from the
        // first tick.
        running = true;
        ConfigWriter.startNext();
        AppHelper.sendLocal(new Intent("tile-update"));

        try {
            monitor = new Monitor();
            // It runs on THREAD_POOL_EXECUTOR rather than the default serial executor because its
            // doInBackground does not return while the service runs. If it cannot start, the
            // service stops itself.
            monitor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);
        } catch (Throwable t) {

            monitor = null;
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // cancel(true) interrupts the monitor's sleep, so the loop exits without clearing
        // keepRunning and does not call stopSelf again.
        if (monitor != null) monitor.cancel(true);
        AppHelper.sendLocal(new Intent("tile-update"));

        // running is cleared before items are saved and stopped, so a late tick does not post the
        // notification again.
        running = false;
        ConfigWriter.save();
        ConfigWriter.stopAll(ConfigWriter.getAll());
        Scheduler.shutdown();
        AppHelper.release(true);
        AppHelper.releaseAll();

        if (notification != null) try {
            AppHelper.notificationManager.cancel(AppHelper.notificationId);
        } catch (Throwable ignored) {}
        notification = null;

        // removeView can throw when the layout was never attached; that failure is ignored.
        if (topLayout != null) try {
            windowManager.removeView(topLayout);
        } catch (Throwable ignored) {}
        topLayout = null;

        if (stateReceiver != null) try {
            unregisterReceiver(stateReceiver);
        } catch (Throwable ignored) {}
        stateReceiver = null;

        // These flags are cleared so the next onCreate starts from fresh values.
        Deep.wifiConnected = Deep.chargeLimitReached = false;

        // counters advance on each stop; five days after an update the first one jumps to 7
        int id = Pref.getRateCounter();
        // Only counter values from 1 to 6 are checked against the package's last update time.
        if (id > 0 && id < 7) try {
            if ((System.currentTimeMillis() -
                AppHelper.appContext.getPackageManager().getPackageInfo(
                AppHelper.appContext.getPackageName(), 0).lastUpdateTime)
                > 432000000L) id = 7;
        } catch (Throwable ignored) {}
        // Any value below 8 is incremented, so the counter stops at 8; for example 7 becomes 8,
        // and 8 stays 8. The start counter on the next line follows the same rule.
        if (id < 8) Pref.setRateCounter(id + 1);
        if ((id = Pref.getStartCounter()) < 8) Pref.setStartCounter(id + 1);

        super.onDestroy();
    }
}
