/*
 * Runs a full-screen chronometer: it loads a digital typeface, applies accuracy, interval and
 * pre-start settings from the default shared preferences, and sizes the digits to the screen
 * width. Control arrives through two parallel menus. One is the system options menu, inflated and
 * stored in myPopUpMenu. The other is a CustomMenu built as a copy of its items. Both route start,
 * pause, resume and stop to small helpers that drive the Chronometer. The settings dialog pushes
 * its picker values into the chronometer when it is cancelled, and returning from the settings
 * activity or a delivered configuration change re-runs the preference update.
 */
package com.obredor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obredor.util.Chronometer;
import com.obredor.util.CustomMenu;
import com.obredor.util.CustomMenuItem;
import com.obredor.util.Time;

import java.util.ArrayList;

/**
 * Also receives every CustomMenu selection through MenuItemSelectedEvent, so custom menu taps land
 * in this activity.
 */
public class Activity_ObreDor extends Activity implements CustomMenu.OnMenuItemSelectedListener
{

    Chronometer chronometer;
    Dialog_ObreDorSettings dialogSettings;

    private CustomMenu mCustomMenu;
    /**
     * Stays null until the system calls onCreateOptionsMenu; doMenu forces that call before the
     * custom menu is first shown.
     */
    Menu myPopUpMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity__chrono_timer);

        // Keep screen on
        findViewById(R.id.Main_Layout).setKeepScreenOn(true);

        getActionBar().hide();

        chronometer = findViewById(R.id.chronometer);
        chronometer.setTypeface(Typeface.createFromAsset(getAssets(), "digital-7(mono).ttf"));

        // Needs the chronometer found and its typeface set first, because it sizes the text from
        // the chronometer's current text length.
        obreDorConfigurationUpdate(getResources().getConfiguration());

        // own custom menu
        mCustomMenu = new CustomMenu(this,this, this.getLayoutInflater());
        mCustomMenu.setHideOnSelect(true);
        mCustomMenu.setItemsPerLineInPortraitOrientation(4);
        mCustomMenu.setItemsPerLineInLandscapeOrientation(8);

        // The listeners call doMenu and closeMenu, which use mCustomMenu, so this runs after the
        // menu is built.
        setupButtonEvents();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity__chrono_timer, menu);
        // The menu is kept for later visibility toggles and for forwarding action_custom_settings.
        // loadMenuItems then mirrors each of its items, including current visibility, into the
        // custom menu.
        myPopUpMenu = menu;
        loadMenuItems();
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        obreDorConfigurationUpdate(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_custom_settings)
        {
            dialogSettings = new Dialog_ObreDorSettings(this);
            dialogSettings.setTitle("Timer Settings");
            dialogSettings.setContentView(R.layout.toast_obredor_settings);
            dialogSettings.show();
            // This has to follow setContentView, because the pickers are found by id in the dialog
            // layout. These values live in this activity's own preferences file, not the default
            // one read by obreDorConfigurationUpdate.
            dialogSettings.UpdateDialogComponents(getPreferences(Context.MODE_PRIVATE));

            // Copies the dialog's three times into the chronometer; close() fills those times from
            // the pickers before it cancels.
            dialogSettings.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    chronometer.setInterval(dialogSettings.getTimeInterval());
                    chronometer.setReadyTimeAt(dialogSettings.getReadyTime());
                    chronometer.setCountDownAt(dialogSettings.getCountDownTime());
                }
            });

            // Save goes through close(), which stores the picker values and then cancels, so the
            // listener above sees the new times.
            Button saveSettings = dialogSettings.findViewById(R.id.button_Dialog_ObreDor_Save);
            saveSettings.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    dialogSettings.close();
                }
            });
            return true;
        }
        if (id == R.id.action_chrono_start)
        {
            // Only start and stop are swapped here; the custom menu's own items are not updated by
            // this path.
            myPopUpMenu.findItem(R.id.action_chrono_start).setVisible(false);
            myPopUpMenu.findItem(R.id.action_chrono_stop).setVisible(true);

            obreDorStart();
            return true;
        }

        if (id == R.id.action_chrono_stop)
        {
            myPopUpMenu.findItem(R.id.action_chrono_start).setVisible(true);
            myPopUpMenu.findItem(R.id.action_chrono_stop).setVisible(false);

            obreDorStop();
            return true;
        }

        if (id == R.id.action_settings)
        {
            Intent intent = new Intent(this, Activity_Settings.class);
            // Request code 101 is not checked on return: onActivityResult reapplies the
            // preferences for any result.
            startActivityForResult(intent, 101);

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes an open custom menu. Only when none is shown does it confirm a running
        // timer or exit.
        if(closeMenu())
            return;

        if(chronometer.isRunning())
        {
            new AlertDialog.Builder(this)
                    .setTitle("Cancel Timer?")
                    .setMessage("Do you want to stop Timer?")
                    .setNegativeButton(android.R.string.no, null)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {

                        public void onClick(DialogInterface dialog, int which) {

                            // Stopping goes through the custom menu handler, so its start, pause,
                            // resume and stop items are reset along with the chronometer.
                            MenuItemSelectedEvent(mCustomMenu.getMenuItemById(R.id.action_chrono_stop));

                        }
                    }).create().show();
        }
        else
            System.exit(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Re-reads the preferences and re-sizes the digits after Activity_Settings returns.
        obreDorConfigurationUpdate(getResources().getConfiguration());
    }

    @Override
    public void MenuItemSelectedEvent(CustomMenuItem selection) {
        // The visibility rules work like this. Start shows pause and stop. Pause and resume swap
        // with each other. Stop hides everything except start.
        int id = selection.getId();
        if (id == R.id.action_chrono_start) {
            mCustomMenu.getMenuItemById(R.id.action_chrono_start).setVisable(false);
            mCustomMenu.getMenuItemById(R.id.action_chrono_pause).setVisable(true);
            mCustomMenu.getMenuItemById(R.id.action_chrono_stop).setVisable(true);
            obreDorStart();
        }
        else if (id == R.id.action_chrono_resume)
        {
            mCustomMenu.getMenuItemById(R.id.action_chrono_pause).setVisable(true);
            mCustomMenu.getMenuItemById(R.id.action_chrono_resume).setVisable(false);
            obreDorResume();
        }
        else if(id == R.id.action_chrono_pause)
        {
            mCustomMenu.getMenuItemById(R.id.action_chrono_pause).setVisable(false);
            mCustomMenu.getMenuItemById(R.id.action_chrono_resume).setVisable(true);
            obreDorPause();
        }
        else if(id == R.id.action_chrono_stop)
        {
            mCustomMenu.getMenuItemById(R.id.action_chrono_start).setVisable(true);
            mCustomMenu.getMenuItemById(R.id.action_chrono_resume).setVisable(false);
            mCustomMenu.getMenuItemById(R.id.action_chrono_pause).setVisable(false);
            mCustomMenu.getMenuItemById(R.id.action_chrono_stop).setVisable(false);
            obreDorStop();
        }
        else if(id == R.id.action_settings)
        {
            Intent intent = new Intent(this, Activity_Settings.class);
            startActivityForResult(intent, 101);
        }
        else if(id == R.id.action_custom_settings)
            onOptionsItemSelected(myPopUpMenu.findItem(id));
        else
            Toast.makeText(this, "Error: undefined id = " + id, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key toggles the custom menu instead of opening the system options
        // menu.
        if(keyCode == KeyEvent.KEYCODE_MENU){
            doMenu();
            return true;
        }
        else
            return super.onKeyDown(keyCode, event);
    }

    public void onMenuButtonClick(View v) {
        doMenu();
    }

    private void setupButtonEvents(){
        RelativeLayout theView = findViewById(R.id.UI_Layout);
        // A long press anywhere on the main layout toggles the custom menu.
        theView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                doMenu();
                return true; // consume the long click
            }
        });
        // A plain tap dismisses the custom menu if it is open.
        theView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMenu();
            }
        });
    }


    private void loadMenuItems(){
        ArrayList<CustomMenuItem> menuItems = new ArrayList<CustomMenuItem>();

        for(int i = 0; i < myPopUpMenu.size(); i++)
        {
            MenuItem item = myPopUpMenu.getItem(i);
            CustomMenuItem customItem = new CustomMenuItem();
            customItem.setCaption(item.getTitle().toString());
            customItem.setImageDrawable(item.getIcon());
            customItem.setId(item.getItemId());
            customItem.setVisable(item.isVisible());
            menuItems.add(customItem);
        }

        // Items are replaced only while the custom menu is hidden; if it is showing, the copied
        // list is dropped and the old items stay.
        if(!mCustomMenu.isShowing()){
            try {
                mCustomMenu.setMenuItems(menuItems);
            } catch (Exception e) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Egads!");
                builder.setMessage(e.getMessage());
                builder.show();
            }
        }
    }

    private void doMenu(){
        if(mCustomMenu.isShowing()){
            mCustomMenu.hide();
        }else{
            // Opening and closing the options menu makes Android call onCreateOptionsMenu, which
            // sets myPopUpMenu and loads the custom items before show.
            if(myPopUpMenu == null){
                // some hackery!! open options menu to initialize it
                this.openOptionsMenu();
                this.closeOptionsMenu();
            }
            // Menu_View is the view handed to the custom menu when it is shown.
            mCustomMenu.show(findViewById(R.id.Menu_View));
        }

    }

    /**
     * Reports whether a menu was open, so onBackPressed consumes the key only in that case.
     */
    private boolean closeMenu(){
        if(mCustomMenu.isShowing()){
            mCustomMenu.hide();
            return true;
        }
        return false;
    }

    private void obreDorStart()
    {
        // Both start and stop move the base to SystemClock.elapsedRealtime(), a monotonic clock
        // that keeps counting through device sleep. Pause and resume leave the base alone.
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();
    }

    private void obreDorResume()
    {
        chronometer.resume();
    }

    private void obreDorPause()
    {
        chronometer.pause();
    }

    private void obreDorStop()
    {
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.stop();
    }

    private void obreDorConfigurationUpdate(Configuration newConfig)
    {
        // Accuracy, interval and before-start settings come from the default preferences; the
        // dialog's values live elsewhere.
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);

        // Accuracy
        String accuracy = SP.getString("accuracy_list", "Error");
        // The list stores digit strings, so "100" selects HUNDREDS. An absent key yields "Error",
        // which falls to the default, warns and sets NONE.
        switch (accuracy)
        {
            case "1000":
                chronometer.setTimeAccuracy(Chronometer.TIME_ACCURACY.THOUSANDS);
                break;

            case "100":
                chronometer.setTimeAccuracy(Chronometer.TIME_ACCURACY.HUNDREDS);
                break;

            case "10":
                chronometer.setTimeAccuracy(Chronometer.TIME_ACCURACY.TENS);
                break;

            case "0":
                chronometer.setTimeAccuracy(Chronometer.TIME_ACCURACY.NONE);
                break;

            default:
                Toast.makeText(this, "Accuracy Set Error", Toast.LENGTH_LONG).show();
                chronometer.setTimeAccuracy(Chronometer.TIME_ACCURACY.NONE);
                break;
        }

        // Interval
        if(SP.getBoolean("enable_interval_checkbox", false))
        {
            String interval = SP.getString("interval_list", "Error");
            switch (interval)
            {
                case "1":
                    chronometer.setInterval(new Time(0,1,0));
                    chronometer.setReadyTimeAt(new Time(0,0,10));
                    chronometer.setCountDownAt(new Time(0,0,4));
                    break;

                case "2":
                    chronometer.setInterval(new Time(0,2,0));
                    chronometer.setReadyTimeAt(new Time(0,1,0));
                    chronometer.setCountDownAt(new Time(0,0,4));
                    break;

                case "5":
                    chronometer.setInterval(new Time(0,5,0));
                    chronometer.setReadyTimeAt(new Time(0,1,0));
                    chronometer.setCountDownAt(new Time(0,0,4));
                    break;

                case "2:30":
                    chronometer.setInterval(new Time(0,2,30));
                    chronometer.setReadyTimeAt(new Time(0,1,0));
                    chronometer.setCountDownAt(new Time(0,0,4));
                    break;

                default:
                    Toast.makeText(this, "Interval Set Error", Toast.LENGTH_LONG).show();
                    chronometer.turnOffIntervals();
                    break;
            }
        }
        else
            chronometer.turnOffIntervals();

        // Before time interval
        if(SP.getBoolean("enable_before_start_checkbox", false))
        {
            // The list value is parsed as an integer and passed as the middle Time argument, so
            // "3" becomes new Time(0,3,0). With the box unchecked the before-start time is all
            // zeros.
            String BeforeStart = SP.getString("before_start_list", "Error");
            Integer minutes = 0;

            if( BeforeStart != "Error" )
                minutes = Integer.valueOf(BeforeStart);

            chronometer.setBeforeStartTime(new Time(0,minutes,0));
        }
        else
            chronometer.setBeforeStartTime(new Time(0,0,0));

        // Resize the text to fit the correct screen width
        float dim = newConfig.screenWidthDp;
        // The size is screen width in dp divided by the current text's character count, times 2 in
        // either branch, because the first branch runs only when density equals 2. For example,
        // 360 dp and an 8-character text give 360/8*2 = 90.
        float factor = getResources().getDisplayMetrics().density;
        if(factor == 2)
            chronometer.setTextSize((dim/chronometer.getText().length())*factor);
        else
            chronometer.setTextSize((dim/chronometer.getText().length())*2);
        // A vertical scale of 2 makes the digits taller without widening them.
        chronometer.setScaleY(2);
    }


}
