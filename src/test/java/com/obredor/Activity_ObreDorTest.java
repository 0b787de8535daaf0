/*
 * Robolectric tests drive the timer screen through launches, key presses, clicks, menus and
 * dialogs, and check the digits, their colour, the menu captions and the sounds played. Each test
 * first writes default preferences as key/value pairs and then launches the activity, so those
 * values are read during creation. Sounds are caught by a media info provider registered before
 * each test, which records the raw resource ids the media player is asked to load. After a menu
 * item is touched, expect moves the paused main-looper clock forward to offsets measured from that
 * touch. It then compares the colour and the sounds heard since the previous check.
 */
package com.obredor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obredor.util.Chronometer;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTypeface;
import org.robolectric.shadows.util.DataSource;

/** The jobs of the timer screen, driven as Android drives Activity_ObreDor. */
@RunWith(RobolectricTestRunner.class)
public class Activity_ObreDorTest {

    /**
     * Resource ids in the order the players asked for them. expect clears this list at each check,
     * so each check sees only the sounds since the one before.
     */
    private final List<Integer> sounds = new ArrayList<Integer>();
    private ActivityController<Activity_ObreDor> controller;
    private Activity_ObreDor activity;
    private Chronometer chronometer;
    /**
     * Elapsed realtime taken in choose just before the item is clicked. All expect offsets are
     * measured from this moment.
     */
    private long startedAt;

    @Before
    public void recordSounds() {
        // The provider is asked once for each data source a shadowed player is given. Only the
        // five timer sounds are recorded.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            for (int id : new int[] {R.raw.countdown_ready_short, R.raw.countdown_ready,
                    R.raw.countdown_ready_long, R.raw.beep_g5, R.raw.beep_c6}) {
                if (source.equals(DataSource.toDataSource("android.resource://com.obredor/" + id))) {
                    sounds.add(id);
                }
            }
            // Returned for every source, matched or not, so no player fails to prepare.
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
    }

    /** Stores the given default preferences (key, value pairs), then launches the timer screen. */
    private void launch(Object... settings) {
        // Stored before the activity is built, so onCreate already reads these values.
        store(settings);
        controller = Robolectric.buildActivity(Activity_ObreDor.class).setup();
        activity = controller.get();
        // Robolectric leaves the window hidden; the chronometer ticks only in a visible one.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        // Runs the tasks posted during setup without moving the clock.
        idle(0);
        chronometer = activity.findViewById(R.id.chronometer);
    }

    private void store(Object... settings) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // Values are read in pairs. Booleans are stored as booleans and anything else is cast to
        // String, so numbers must be passed as text, e.g. "1000".
        for (int i = 0; i < settings.length; i += 2) {
            if (settings[i + 1] instanceof Boolean) {
                editor.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
            } else {
                editor.putString((String) settings[i], (String) settings[i + 1]);
            }
        }
        // commit writes the values synchronously, so they are in place before the activity reads
        // them.
        editor.commit();
    }

    private void idle(long millis) {
        // Moves the looper's fake clock forward and runs every task that falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void key(int keyCode) {
        // A down event followed by an up event, as a real key press sends them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle(0);
    }

    private PopupWindow menu() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The latest popup counts only while it is still showing, so null means the custom menu is
        // closed.
        return popup != null && popup.isShowing() ? popup : null;
    }

    /** The items of the open custom menu, row by row, by caption. */
    private Map<String, View> items() {
        // LinkedHashMap keeps the row-by-row order for captions(). The menu must be open here, and
        // a repeated caption would keep only its last view.
        Map<String, View> items = new LinkedHashMap<String, View>();
        ViewGroup table = (ViewGroup) menu().getContentView();
        for (int r = 0; r < table.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) table.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) {
                View item = row.getChildAt(i);
                items.put(((TextView) item.findViewById(R.id.custom_menu_item_caption)).getText().toString(), item);
            }
        }
        return items;
    }

    private List<String> captions() {
        return new ArrayList<String>(items().keySet());
    }

    /** Opens the custom menu with the menu button and touches the item with that caption. */
    private void choose(String caption) {
        activity.findViewById(R.id.Menu_Button).performClick();
        View item = items().get(caption);
        // Looper time does not move while the click runs, so this equals the moment the chosen
        // item takes effect.
        startedAt = SystemClock.elapsedRealtime();
        item.performClick();
    }

    /** Goes on to that many ms after Start, then checks the digits' colour and the sounds since the last check. */
    private void expect(long sinceStart, int color, Integer... played) {
        sounds.clear();
        // Idles for the gap between the target and now. With startedAt 1000, the first
        // expect(50500) idles 50500 ms. A following expect(55500) finds the clock at 51500 and
        // idles 5000 ms.
        idle(startedAt + sinceStart - SystemClock.elapsedRealtime());
        assertEquals("colour at " + sinceStart, color, chronometer.getCurrentTextColor());
        assertEquals("sounds before " + sinceStart, Arrays.asList(played), sounds);
    }

    private String digits() {
        return chronometer.getText().toString();
    }

    @Test
    public void launchShowsTheDigitsInTheAssetFontWithTheStoredSettings() {
        // The accuracy "1000" gives three fraction digits, as the zero reading below shows.
        launch("accuracy_list", "1000");
        assertFalse(activity.getActionBar().isShowing());
        assertTrue(activity.findViewById(R.id.Main_Layout).getKeepScreenOn());
        ShadowTypeface font = Shadow.extract(chronometer.getTypeface());
        assertEquals("digital-7(mono).ttf", font.getFontDescription().getFamilyName());
        assertEquals("00:00:00.000", digits());
        // 320 dp wide, at density 1 the digits are sized twice the width over the characters.
        assertEquals(320f / 12 * 2, chronometer.getTextSize(), 0.01);
        assertEquals(2f, chronometer.getScaleY(), 0);
    }

    @Test
    public void withNoAccuracyStoredItSaysSoAndShowsNoFraction() {
        // No accuracy key is stored at all, which gives the error toast and digits with no
        // fraction.
        launch();
        assertEquals("Accuracy Set Error", ShadowToast.getTextOfLatestToast());
        assertEquals("00:00:00", digits());
    }

    @Test
    public void theCustomMenuOpensAndClosesByKeyPressAndTap() {
        launch("accuracy_list", "100");
        // The menu key toggles the custom menu. When idle, the menu offers Start but no Pause or
        // Stop.
        key(KeyEvent.KEYCODE_MENU);
        assertEquals(Arrays.asList("Start", "Timer Settings", "Settings"), captions());
        key(KeyEvent.KEYCODE_MENU);
        assertEquals(null, menu());

        // On the main layout, a long press opens the menu and a plain tap closes it.
        activity.findViewById(R.id.UI_Layout).performLongClick();
        assertNotNull(menu());
        activity.findViewById(R.id.UI_Layout).performClick();
        assertEquals(null, menu());

        activity.findViewById(R.id.Menu_Button).performClick();
        assertNotNull(menu());
        // With the menu open, back only closes the menu and does not leave the screen.
        activity.onBackPressed();
        assertEquals(null, menu());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void startCountsUpFromZeroAndOffersPauseAndStop() {
        launch("accuracy_list", "10");
        choose("Start");
        assertEquals(null, menu());
        assertEquals("00:00:00.0", digits());
        // With accuracy "10", one fraction digit shows, so 1550 ms reads 1.5.
        idle(1550);
        assertEquals("00:00:01.5", digits());
        activity.findViewById(R.id.Menu_Button).performClick();
        // While running, Start is replaced by Pause and Stop.
        assertEquals(Arrays.asList("Pause", "Stop", "Timer Settings", "Settings"), captions());
    }

    @Test
    public void theOptionsMenuSwapsStartAndStop() {
        launch("accuracy_list", "10");
        // Same start and stop through the options menu. Its items are reached through the
        // activity's myPopUpMenu field.
        shadowOf(activity).clickMenuItem(R.id.action_chrono_start);
        idle(2000);
        assertEquals("00:00:02.0", digits());
        assertFalse(activity.myPopUpMenu.findItem(R.id.action_chrono_start).isVisible());
        assertTrue(activity.myPopUpMenu.findItem(R.id.action_chrono_stop).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_chrono_stop);
        assertFalse(chronometer.isRunning());
        assertTrue(activity.myPopUpMenu.findItem(R.id.action_chrono_start).isVisible());
    }

    @Test
    public void pauseHoldsTheTimeAndResumeGoesOnFromIt() {
        launch("accuracy_list", "10");
        choose("Start");
        idle(2340);
        choose("Pause");
        idle(5000);
        // The pause at 2340 ms shows 2.3, and the reading holds through 5 s more.
        assertEquals("00:00:02.3", digits());
        activity.findViewById(R.id.Menu_Button).performClick();
        assertEquals(Arrays.asList("Resume", "Stop", "Timer Settings", "Settings"), captions());
        activity.onBackPressed();
        choose("Resume");
        idle(1000);
        // Counting goes on from the paused value: 2.3 plus the 1 s idled gives 3.3.
        assertEquals("00:00:03.3", digits());
    }

    @Test
    public void stopHaltsTurnsTheDigitsWhiteAndOffersStartAgain() {
        launch("accuracy_list", "100", "enable_interval_checkbox", true, "interval_list", "1");
        choose("Start");
        // Reaching the cyan phase first shows that Stop also resets the colour to white.
        expect(50500, Color.CYAN, R.raw.countdown_ready_long);
        choose("Stop");
        assertFalse(chronometer.isRunning());
        assertEquals(Color.WHITE, chronometer.getCurrentTextColor());
        // Accuracy "100" shows two fraction digits, and Stop returns the reading to zero.
        assertEquals("00:00:00.00", digits());
        idle(3000);
        assertEquals("00:00:00.00", digits());
        activity.findViewById(R.id.Menu_Button).performClick();
        assertEquals(Arrays.asList("Start", "Timer Settings", "Settings"), captions());
    }

    @Test
    public void settingsChosenOnTheSettingsScreenApplyOnReturn() {
        launch("accuracy_list", "100");
        choose("Settings");
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Activity_Settings.class.getName(), intent.getComponent().getClassName());

        // The settings screen is built from the very intent the activity started.
        Activity_Settings settings = Robolectric.buildActivity(Activity_Settings.class, intent).setup().get();
        ((ListPreference) settings.findPreference("accuracy_list")).setValue("1000");
        settings.finish();
        // Even a cancelled result makes the activity reread the preferences, so the new "1000"
        // gives three digits.
        shadowOf(activity).receiveResult(intent, android.app.Activity.RESULT_CANCELED, null);
        assertEquals("00:00:00.000", digits());

        ((ListPreference) settings.findPreference("accuracy_list")).setValue("0");
        shadowOf(activity).receiveResult(intent, android.app.Activity.RESULT_OK, null);
        assertEquals("00:00:00", digits());
    }

    @Test
    public void anIntervalCyclesThroughReadySetAndGo() {
        // A one-minute interval. By 50.5 s the digits are cyan with the long ready sound, and by
        // 56.5 s they are yellow with one low beep. Three more low beeps come by 59.5 s, then
        // green with the high beep by 60.5 s, and white again by 61.5 s. The same cycle repeats in
        // the next minute.
        launch("accuracy_list", "100", "enable_interval_checkbox", true, "interval_list", "1");
        choose("Start");
        expect(49500, Color.WHITE);
        expect(50500, Color.CYAN, R.raw.countdown_ready_long);
        expect(55500, Color.CYAN);
        expect(56500, Color.YELLOW, R.raw.beep_g5);
        expect(59500, Color.YELLOW, R.raw.beep_g5, R.raw.beep_g5, R.raw.beep_g5);
        expect(60500, Color.GREEN, R.raw.beep_c6);
        expect(61500, Color.WHITE);
        expect(110500, Color.CYAN, R.raw.countdown_ready_long);
        expect(116500, Color.YELLOW, R.raw.beep_g5);
        expect(120500, Color.GREEN, R.raw.beep_g5, R.raw.beep_g5, R.raw.beep_g5, R.raw.beep_c6);
        expect(121500, Color.WHITE);
    }

    @Test
    public void aLongerIntervalWarnsAtTheReadyMarkAndAgainTenSecondsBeforeIt() {
        // With "2:30" (150 s), the long sound comes by 90.5 s and a short sound by 140.5 s, still
        // cyan. The yellow and green phases then end at the 150 s mark.
        launch("accuracy_list", "100", "enable_interval_checkbox", true, "interval_list", "2:30");
        choose("Start");
        expect(90500, Color.CYAN, R.raw.countdown_ready_long);
        expect(140500, Color.CYAN, R.raw.countdown_ready_short);
        expect(146500, Color.YELLOW, R.raw.beep_g5);
        expect(150500, Color.GREEN, R.raw.beep_g5, R.raw.beep_g5, R.raw.beep_g5, R.raw.beep_c6);
    }

    @Test
    public void theWaitBeforeStartCountsUpThroughZero() {
        // With one minute before start, the reading starts at -1:00.0 and stays there until Start.
        launch("accuracy_list", "10", "enable_before_start_checkbox", true, "before_start_list", "1");
        assertEquals("-00:01:00.0", digits());
        choose("Start");
        assertEquals("-00:01:00.0", digits());
        expect(48450, Color.WHITE);
        // At 48.45 s, 60 - 48.45 = 11.55 s remain, shown as -11.5.
        assertEquals("-00:00:11.5", digits());
        expect(49500, Color.CYAN, R.raw.countdown_ready_long);
        expect(54500, Color.YELLOW, R.raw.beep_g5);
        // This run has four low beeps between 54.5 s and 59.5 s before the high one, one more than
        // in the interval test.
        expect(59500, Color.GREEN, R.raw.beep_g5, R.raw.beep_g5, R.raw.beep_g5, R.raw.beep_g5, R.raw.beep_c6);
        expect(61550, Color.WHITE);
        // Counting carries on through zero: 61.55 s after Start reads +1.5.
        assertEquals("00:00:01.5", digits());
    }

    @Test
    public void theTimerSettingsDialogStoresItsValuesForTheNextStart() {
        launch("accuracy_list", "100");
        choose("Timer Settings");
        Dialog_ObreDorSettings dialog = (Dialog_ObreDorSettings) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Four pickers, all at 0 at first, are set to a 0 min 20 s interval, ready at 10 and count
        // down at 3.
        int[] pickers = {R.id.nPicker_Interval_Minutes, R.id.nPicker_Interval_Seconds, R.id.nPicker_ReadyAt, R.id.nPicker_CountDownAt};
        int[] values = {0, 20, 10, 3};
        for (int i = 0; i < pickers.length; i++) {
            NumberPicker picker = dialog.findViewById(pickers[i]);
            assertEquals(0, picker.getValue());
            picker.setValue(values[i]);
        }
        dialog.findViewById(R.id.button_Dialog_ObreDor_Save).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
        // Save writes to the activity's own private preferences, not the default ones the settings
        // screen uses.
        assertEquals(20, activity.getPreferences(Context.MODE_PRIVATE).getInt("nPicker_Interval_Seconds", -1));

        choose("Start");
        // The 20 s interval turns cyan by 10.5 s, which is 10 s before its end. It turns yellow by
        // 17.5 s, with two more low beeps and the high beep by 20.5 s.
        expect(9500, Color.WHITE);
        expect(10500, Color.CYAN, R.raw.countdown_ready_long);
        expect(17500, Color.YELLOW, R.raw.beep_g5);
        expect(20500, Color.GREEN, R.raw.beep_g5, R.raw.beep_g5, R.raw.beep_c6);
        expect(21500, Color.WHITE);

        choose("Timer Settings");
        dialog = (Dialog_ObreDorSettings) ShadowDialog.getLatestDialog();
        // Reopening the dialog shows the stored values.
        for (int i = 0; i < pickers.length; i++) {
            assertEquals(values[i], ((NumberPicker) dialog.findViewById(pickers[i])).getValue());
        }
        ((NumberPicker) dialog.findViewById(R.id.nPicker_CountDownAt)).setValue(5);
        // Leaving with back also stores the changed value, here count down at 5.
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
        assertEquals(5, activity.getPreferences(Context.MODE_PRIVATE).getInt("nPicker_CountDownAt", -1));
    }

    @Test
    public void backAsksBeforeStoppingARunningTimer() {
        launch("accuracy_list", "100");
        choose("Start");
        // Back on a running timer asks for confirmation, and the timer keeps running until the
        // positive button is pressed.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Cancel Timer?", shadowOf(dialog).getTitle().toString());
        assertTrue(chronometer.isRunning());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(chronometer.isRunning());
        activity.findViewById(R.id.Menu_Button).performClick();
        // After the confirmed stop, the menu is back to its idle items.
        assertEquals(Arrays.asList("Start", "Timer Settings", "Settings"), captions());
    }

    @Test
    public void backExitsWhenTheTimerIsIdle() {
        launch("accuracy_list", "100");
        SecurityManager previous = System.getSecurityManager();
        // System.exit is turned into an exception so the test JVM keeps running. Every other
        // permission check passes.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            activity.onBackPressed();
            fail("no exit");
        } catch (SecurityException e) {
            // The exit status must be 0.
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restored in finally so later tests run without this manager.
            System.setSecurityManager(previous);
        }
    }

    @Test
    public void rotationKeepsTheActivityAndReappliesTheSettings() {
        launch("accuracy_list", "100");
        // Written after launch, so "10" only shows if the configuration change rereads the
        // preferences.
        store("accuracy_list", "10");
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // The same instance means the activity handles the change itself rather than being
        // recreated.
        assertSame(activity, controller.get());
        assertEquals("00:00:00.0", digits());
        // One fraction digit gives ten characters, so the size is the landscape width over 10,
        // times 2.
        assertEquals((float) activity.getResources().getConfiguration().screenWidthDp / 10 * 2, chronometer.getTextSize(), 0.01);
    }
}
