/*
 * Presents four mutually exclusive call-blocking modes as switches, each stored as a boolean in
 * the default shared preferences, and keeps each preference, its switch text and the other
 * switches in step whenever one is toggled. onCreate copies a bundled database asset into private
 * storage when it is absent, restores the switches before attaching their listeners, and counts
 * launches for a rating prompt that onBackPressed shows once the count passes 11. The options menu
 * opens the list screens, shares and rates the app, toggles CallBlockerStateService through a
 * stored flag, and shows help and about dialogs. All preference access goes through the
 * sharedPreferences field, which onCreate sets.
 */
package quavero.callblocker;

import ah_apps.callblocker.R;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.SwitchCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MainSettingsActivity extends AppCompatActivity {

    /**
     * Preference key for how many launches have been counted; onCreate increments it,
     * onBackPressed compares it against 11, and the dialog's later button resets it to 0.
     */
    final String APP_LAUNCHES_NUMBER_INT_PREF_KEY = "APP_LAUNCHES_NUMBER_INT_PREF_KEY";

    /**
     * Preference key gating the rating prompt; it defaults to true and is set false by Rate and by
     * the dialog's check box, and while it is false launches stop being counted.
     */
    final String CAN_DISPLAY_RATING_DIALOG_BOOLEAN_PREF_KEY = "CAN_DISPLAY_RATING_DIALOG_BOOLEAN_PREF_KEY";
    /**
     * True once this activity instance has counted its launch; it is kept across recreation
     * through the saved instance state, so a rotation does not count a second launch.
     */
    boolean app_launch_saved = false;
    final String APP_LAUNCH_SAVED_SAVE_INSTANCE_KEY = "APP_LAUNCH_SAVED_SAVE_INSTANCE_KEY";

    /**
     * The four mode switches; each is bound to one boolean preference, and turning any one on
     * turns the other three off.
     */
    SwitchCompat block_all_switch1;
    SwitchCompat block_unknown_calls_switch2;
    SwitchCompat allow_white_list_only_switch3;
    SwitchCompat block_black_list_only_switch4;

    /**
     * Set in onCreateOptionsMenu and given the intent built by GetShareIntent.
     */
    ShareActionProvider mShareActionProvider;

    /**
     * Default shared preferences, assigned in onCreate before any read; every listener and menu
     * handler depends on it having been set.
     */
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_settings);

        // for catching exception if exist
        try {
            // getSupportActionBar returns null when the theme has no action bar, so the subtitle
            // is only set when one exists.
            ActionBar actionBar = getSupportActionBar();
            if (actionBar!=null){
                actionBar.setSubtitle(getResources().getString(R.string.select_one_from_list));
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }


        // to create database once if not exist
        create_database();


        // get the shared preference
        sharedPreferences= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());


        // if user allow to show the note that the app is on
        if (sharedPreferences.getBoolean(getResources().getString(R.string.SHOW_APP_STATE_NOTE_BOOLEAN_PREF_KEY),true)){

            // just start the service
            startService(new Intent(MainSettingsActivity.this,CallBlockerStateService.class));
        }


        // retrieve views
        block_all_switch1 =(SwitchCompat)findViewById(R.id.block_all_switch);
        block_unknown_calls_switch2 =(SwitchCompat)findViewById(R.id.block_unknown_calls_switch);
        allow_white_list_only_switch3 =(SwitchCompat)findViewById(R.id.allow_white_list_only_switch);
        block_black_list_only_switch4 =(SwitchCompat)findViewById(R.id.block_black_list_only_switch);


        // load switch state from shared preference, and set accordingly its state
        Resources resources=getResources();

        // Each switch is restored before its listener is attached below, so setChecked here
        // neither rewrites the preference, starts the service nor clears the other switches; every
        // key defaults to false, so a first run shows all four off with the not working subtitle.
        boolean block_all = sharedPreferences.getBoolean(resources.getString(R.string.block_all_calls_pref_key),false);
        block_all_switch1.setChecked(block_all);
        if (block_all) {
            setBlock_all_switch1_text_on();
        } else {
            setBlock_all_switch1_text_off();
        }

        boolean block_unknown_only = sharedPreferences.getBoolean(resources.getString(R.string.block_unkown_calls_pref_key),false);
        block_unknown_calls_switch2.setChecked(block_unknown_only);
        if (block_unknown_only) {
            setBlock_unknown_calls_switch2_text_on();
        } else {
            setBlock_unknown_calls_switch2_text_off();
        }

        boolean allow_white_list_only = sharedPreferences.getBoolean(resources.getString(R.string.block_all_except_pref_key),false);
        allow_white_list_only_switch3.setChecked(allow_white_list_only);
        if (allow_white_list_only) {
            setAllow_white_list_only_switch3_text_on();
        } else {
            setAllow_white_list_only_switch3_text_off();
        }

        boolean block_black_list_only = sharedPreferences.getBoolean(resources.getString(R.string.block_certain_calls_pref_key),false);
        block_black_list_only_switch4.setChecked(block_black_list_only);
        if (block_black_list_only) {
            setBlock_black_list_only_switch4_text_on();
        } else {
            setBlock_black_list_only_switch4_text_off();
        }

        // listener for catching the switch event
        block_all_switch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Runs on every change, whether it comes from the user or from another switch's
                // listener clearing this one.
                Resources resources=getResources();

                // The service is started on each toggle while the note preference is on, which
                // defaults to true; starting a service that is already running does not create a
                // second instance.
                if (sharedPreferences.getBoolean(getResources().getString(R.string.SHOW_APP_STATE_NOTE_BOOLEAN_PREF_KEY), true)) {
                    startService(new Intent(MainSettingsActivity.this, CallBlockerStateService.class));
                }

                if (b){

                    setBlock_all_switch1_text_on();
                    // This mode's key is saved first, and the three setChecked calls below then
                    // clear the other modes; setChecked(false) only fires a listener on a switch
                    // that was on, and that listener writes its own key false and shows its not
                    // working subtitle.
                    SharedPreferences.Editor editor= sharedPreferences.edit();
                    editor.putBoolean(resources.getString(R.string.block_all_calls_pref_key),true);
                    editor.apply();

                    // to reset other choices
                    block_unknown_calls_switch2.setChecked(false);
                    allow_white_list_only_switch3.setChecked(false);
                    block_black_list_only_switch4.setChecked(false);
                }
                else {

                    // Turning a switch off clears only its own key, so all four modes can end up
                    // off at once.
                    setBlock_all_switch1_text_off();

                    SharedPreferences.Editor editor= sharedPreferences.edit();
                    editor.putBoolean(resources.getString(R.string.block_all_calls_pref_key),false);
                    editor.apply();

                }

            }
        });
        block_unknown_calls_switch2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // Same flow as the first switch: start the service if the note is enabled, then
                // store this mode's key and update the label.
                if (sharedPreferences.getBoolean(getResources().getString(R.string.SHOW_APP_STATE_NOTE_BOOLEAN_PREF_KEY), true)) {
                    startService(new Intent(MainSettingsActivity.this, CallBlockerStateService.class));
                }

                Resources resources=getResources();

                if (b){

                    setBlock_unknown_calls_switch2_text_on();
                    SharedPreferences.Editor editor= sharedPreferences.edit();
                    // Saving true here and then clearing the other three switches leaves this as
                    // the only mode whose switch is on.
                    editor.putBoolean(resources.getString(R.string.block_unkown_calls_pref_key),true);
                    editor.apply();

                    // to reset all other choices excpet this one
                    block_all_switch1.setChecked(false);
                    allow_white_list_only_switch3.setChecked(false);
                    block_black_list_only_switch4.setChecked(false);
                }
                else {
                    setBlock_unknown_calls_switch2_text_off();
                    SharedPreferences.Editor editor= sharedPreferences.edit();
                    editor.putBoolean(resources.getString(R.string.block_unkown_calls_pref_key),false);
                    editor.apply();
                }

            }
        });
        allow_white_list_only_switch3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // Third switch, stored under block_all_except_pref_key, the same key the restore
                // step in onCreate reads for it.
                if (sharedPreferences.getBoolean(getResources().getString(R.string.SHOW_APP_STATE_NOTE_BOOLEAN_PREF_KEY), true)) {
                    startService(new Intent(MainSettingsActivity.this, CallBlockerStateService.class));
                }

                Resources resources=getResources();

                if (b){

                    setAllow_white_list_only_switch3_text_on();
                    SharedPreferences.Editor editor= sharedPreferences.edit();
                    editor.putBoolean(resources.getString(R.string.block_all_except_pref_key),true);
                    editor.apply();

                    // to reset all other choices
                    block_all_switch1.setChecked(false);
                    block_unknown_calls_switch2.setChecked(false);
                    block_black_list_only_switch4.setChecked(false);
                }
                else {
                    setAllow_white_list_only_switch3_text_off();
                    SharedPreferences.Editor editor= sharedPreferences.edit();
                    editor.putBoolean(resources.getString(R.string.block_all_except_pref_key),false);
                    editor.apply();
                }

            }
        });
        block_black_list_only_switch4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                if (sharedPreferences.getBoolean(getResources().getString(R.string.SHOW_APP_STATE_NOTE_BOOLEAN_PREF_KEY), true)) {
                    startService(new Intent(MainSettingsActivity.this, CallBlockerStateService.class));
                }

                Resources resources=getResources();

                if (b){

                    setBlock_black_list_only_switch4_text_on();
                    SharedPreferences.Editor editor= sharedPreferences.edit();
                    // block_certain_calls_pref_key drives this fourth switch, both here and in the
                    // restore step.
                    editor.putBoolean(resources.getString(R.string.block_certain_calls_pref_key),true);
                    editor.apply();

                    // to reset all other choices
                    block_all_switch1.setChecked(false);
                    allow_white_list_only_switch3.setChecked(false);
                    block_unknown_calls_switch2.setChecked(false);
                }
                else {

                    setBlock_black_list_only_switch4_text_off();
                    SharedPreferences.Editor editor= sharedPreferences.edit();
                    editor.putBoolean(resources.getString(R.string.block_certain_calls_pref_key),false);
                    editor.apply();
                }

            }
        });

        // whether this launch was already counted before a configuration change
        if (savedInstanceState!=null) {
            // A recreated instance, for example after a rotation, gets the flag back and skips
            // counting again; on a fresh start the bundle is null and the flag stays false.
            app_launch_saved = savedInstanceState.getBoolean(APP_LAUNCH_SAVED_SAVE_INSTANCE_KEY);
        }
        if (!app_launch_saved){
            // Launches are counted only while the rating prompt is still allowed; the stored count
            // starts at 0, so the first counted launch stores 1.
            if (sharedPreferences.getBoolean(CAN_DISPLAY_RATING_DIALOG_BOOLEAN_PREF_KEY,true)) {
                int saved_number_of_app_launches = sharedPreferences.getInt(APP_LAUNCHES_NUMBER_INT_PREF_KEY, 0);
                // to increment the number of saved app launches
                saved_number_of_app_launches += 1;
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt(APP_LAUNCHES_NUMBER_INT_PREF_KEY, saved_number_of_app_launches);
                editor.apply();
                // The flag is set only when a launch is counted, so while prompting is disabled it
                // stays false and nothing is written on later recreations either.
                app_launch_saved = true;
            }
        }

    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Carries app_launch_saved into the bundle that onCreate reads back after recreation.
        outState.putBoolean(APP_LAUNCH_SAVED_SAVE_INSTANCE_KEY, app_launch_saved);
    }
    /**
     * Builds the label as title, newline, then the active-mode description, and sets it on the
     * first switch.
     */
    private void setBlock_all_switch1_text_on(){
        String title=getResources().getString(R.string.block_all_incoming_calls);
        SpannableStringBuilder spannableStringBuilder=new SpannableStringBuilder(title).append("\n").append(getResources().getString(R.string.All_incoming_calls_will_be_blocked));

        try {
            // The spans start at the title's length, so they cover the newline and the subtitle.
            // For a title of 9 characters and a subtitle of 11, the builder holds 21 characters
            // and both spans cover 9 to 21.
            spannableStringBuilder.setSpan(new RelativeSizeSpan(0.85F),title.length(),spannableStringBuilder.length(),0);
            // Alpha 170 of 255 draws the subtitle white at about two thirds opacity, and the size
            // span shrinks it to 85 percent of the title size.
            spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.argb(170,255,255,255)),title.length(),spannableStringBuilder.length(),0);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        block_all_switch1.setText(spannableStringBuilder);
    }

    /**
     * Off label for the first switch; all four off variants share the not_working subtitle, so
     * only their titles differ.
     */
    private void setBlock_all_switch1_text_off(){
        String title=getResources().getString(R.string.block_all_incoming_calls);
        SpannableStringBuilder spannableStringBuilder=new SpannableStringBuilder(title).append("\n").append(getResources().getString(R.string.not_working));

        try {
            spannableStringBuilder.setSpan(new RelativeSizeSpan(0.85F),title.length(),spannableStringBuilder.length(),0);
            spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.argb(170,255,255,255)),title.length(),spannableStringBuilder.length(),0);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        block_all_switch1.setText(spannableStringBuilder);
    }

    /**
     * On label for the second switch, using the unknown numbers description as the subtitle.
     */
    private void setBlock_unknown_calls_switch2_text_on(){
        String title=getResources().getString(R.string.block_anonymus_calls);
        SpannableStringBuilder spannableStringBuilder=new SpannableStringBuilder(title).append("\n").append(getResources().getString(R.string.Unkown_numbers_will_be_blocked));

        try {
            spannableStringBuilder.setSpan(new RelativeSizeSpan(0.85F),title.length(),spannableStringBuilder.length(),0);
            spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.argb(170,255,255,255)),title.length(),spannableStringBuilder.length(),0);
        }
        catch (Exception e){
            e.printStackTrace();
        }


        block_unknown_calls_switch2.setText(spannableStringBuilder);
    }

    private void setBlock_unknown_calls_switch2_text_off(){

        String title=getResources().getString(R.string.block_anonymus_calls);
        SpannableStringBuilder spannableStringBuilder=new SpannableStringBuilder(title).append("\n").append(getResources().getString(R.string.not_working));

        try {
            spannableStringBuilder.setSpan(new RelativeSizeSpan(0.85F),title.length(),spannableStringBuilder.length(),0);
            spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.argb(170,255,255,255)),title.length(),spannableStringBuilder.length(),0);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        block_unknown_calls_switch2.setText(spannableStringBuilder);
    }

    /**
     * On label for the third switch, whose subtitle describes blocking everything except the
     * exception list.
     */
    private void setAllow_white_list_only_switch3_text_on(){

        String title=getResources().getString(R.string.block_all_calls_with_exception);
        SpannableStringBuilder spannableStringBuilder=new SpannableStringBuilder(title).append("\n").append(getResources().getString(R.string.all_incoming_numbers_will_be_blocked_except_numbers_in_exception_list));

        try {
            spannableStringBuilder.setSpan(new RelativeSizeSpan(0.85F),title.length(),spannableStringBuilder.length(),0);
            spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.argb(170,255,255,255)),title.length(),spannableStringBuilder.length(),0);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        allow_white_list_only_switch3.setText(spannableStringBuilder);
    }

    private void setAllow_white_list_only_switch3_text_off(){

        String title=getResources().getString(R.string.block_all_calls_with_exception);
        SpannableStringBuilder spannableStringBuilder=new SpannableStringBuilder(title).append("\n").append(getResources().getString(R.string.not_working));

        try {
            spannableStringBuilder.setSpan(new RelativeSizeSpan(0.85F),title.length(),spannableStringBuilder.length(),0);
            spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.argb(170,255,255,255)),title.length(),spannableStringBuilder.length(),0);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        allow_white_list_only_switch3.setText(spannableStringBuilder);
    }

    /**
     * On label for the fourth switch, whose subtitle names the block list.
     */
    private void setBlock_black_list_only_switch4_text_on(){

        String title=getResources().getString(R.string.block_certain_numbers);
        SpannableStringBuilder spannableStringBuilder=new SpannableStringBuilder(title).append("\n").append(getResources().getString(R.string.Numbers_of_the_blocke_list_will_be_blocked));

        try {
            spannableStringBuilder.setSpan(new RelativeSizeSpan(0.85F),title.length(),spannableStringBuilder.length(),0);
            spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.argb(170,255,255,255)),title.length(),spannableStringBuilder.length(),0);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        block_black_list_only_switch4.setText(spannableStringBuilder);
    }

    private void setBlock_black_list_only_switch4_text_off(){

        String title=getResources().getString(R.string.block_certain_numbers);
        SpannableStringBuilder spannableStringBuilder=new SpannableStringBuilder(title).append("\n").append(getResources().getString(R.string.not_working));

        try {
            spannableStringBuilder.setSpan(new RelativeSizeSpan(0.85F),title.length(),spannableStringBuilder.length(),0);
            spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.argb(170,255,255,255)),title.length(),spannableStringBuilder.length(),0);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        block_black_list_only_switch4.setText(spannableStringBuilder);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu, then gives the share provider a plain text intent so the share action
        // can offer target apps directly.
        getMenuInflater().inflate(R.menu.main, menu);

        MenuItem shareItem = menu.findItem(R.id.action_share);
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
        mShareActionProvider.setShareIntent(GetShareIntent());

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Runs before the menu is shown, so the check mark follows the note preference each time;
        // its default of true matches the checks in onCreate.
        MenuItem menuItem= menu.findItem(R.id.action_show_note_check);

        menuItem.setChecked(sharedPreferences.getBoolean(getResources().getString(R.string.SHOW_APP_STATE_NOTE_BOOLEAN_PREF_KEY),true));


        return super.onPrepareOptionsMenu(menu);
    }

    private Intent GetShareIntent(){
        Intent shareIntent=new Intent(Intent.ACTION_SEND);
        String PackageName=getPackageName();
        // The shared text is the app name, a space, and the store page address built from this
        // package name.
        String message_text=getResources().getString(R.string.app_name) + " "+"https://play.google.com/store/apps/details?id="+PackageName;
        shareIntent.putExtra(Intent.EXTRA_TEXT,message_text);
        shareIntent.setType("text/plain");
        return shareIntent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handled items return true; unrecognised ids fall through to the superclass, and its
        // result is returned.
        boolean output=true;

        switch (item.getItemId()){

            case R.id.help_item1:
                // The help dialog has only a neutral OK button with no listener, which just
                // dismisses it.
                AlertDialog.Builder helpBuilder=new AlertDialog.Builder(this);
                helpBuilder.setTitle(R.string.Help);
                helpBuilder.setNeutralButton(R.string.ok, null);
                helpBuilder.setMessage(R.string.help_massage);
                helpBuilder.show();
                break;



            // show_blocked_call_log menu item action
            case R.id.show_blocked_calls_logitem1:
                Intent blocked_calls_logIntent=new Intent(MainSettingsActivity.this,Show_my_blocked_calls_log.class);
                startActivity(blocked_calls_logIntent);
                break;




            // to show blocked numbers
            case R.id.show_blocked_numbers:
                Intent blocked_numbersIntent=new Intent(MainSettingsActivity.this,Show_blocked_numbers_activity.class);
                startActivity(blocked_numbersIntent);
                break;




            // call Show_exception_numbers activity
            case R.id.show_exception_numbers:
                Intent number_exceptionIntent=new Intent(MainSettingsActivity.this,Show_exception_numbers_activity.class);
                startActivity(number_exceptionIntent);
                break;




            case R.id.action_show_note_check:

                // Checkable menu items are not toggled by the platform, so this reads the current
                // mark, flips the preference, starts or stops the service, and sets the mark
                // itself.
                if (item.isChecked()){
                    // disable the state service
                    SharedPreferences.Editor editor=sharedPreferences.edit();
                    editor.putBoolean(getResources().getString(R.string.SHOW_APP_STATE_NOTE_BOOLEAN_PREF_KEY),false);
                    editor.apply();

                    stopService(new Intent(MainSettingsActivity.this,CallBlockerStateService.class));

                    // set menu item state to false
                    item.setChecked(false);
                }
                else {

                    // enable the state service
                    SharedPreferences.Editor editor=sharedPreferences.edit();
                    editor.putBoolean(getResources().getString(R.string.SHOW_APP_STATE_NOTE_BOOLEAN_PREF_KEY),true);
                    editor.apply();

                    startService(new Intent(MainSettingsActivity.this,CallBlockerStateService.class));

                    // set menu item state to true
                    item.setChecked(true);
                }

                break;




            case R.id.action_privacy_policy:
                startActivity(new Intent(MainSettingsActivity.this,PrivacyActivity.class));
                break;


            // to rate this app
            case R.id.action_rate:
                // Rate also turns off the back-button rating prompt.
                Rate();
                break;


            case R.id.action_about:
                about();
                break;




            default:
                output= super.onOptionsItemSelected(item);
                break;
        }

        return output;
    }

    /**
     * Turns the rating prompt off before launching, so it stays off even when no app can open the
     * store page.
     */
    private void Rate(){

        // to stop showing the rate dialog
        SharedPreferences.Editor editor= sharedPreferences.edit();
        editor.putBoolean(CAN_DISPLAY_RATING_DIALOG_BOOLEAN_PREF_KEY, false);
        editor.apply();

        try {
            String App_LinkString="https://play.google.com/store/apps/details?id="+getPackageName();
            Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(App_LinkString));
            // From API 21 the store page opens in a new document task, and MULTIPLE_TASK forces a
            // new task each time; before that, the flag that clears the activity when its task is
            // reset is used instead.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            }
            else {
                intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            }
            // Wrapping the intent in a chooser lets the user pick which app opens the link, under
            // the complete_via title.
            startActivity(Intent.createChooser(intent,getResources().getString(R.string.complete_via)));
        }
        catch (Exception e){
            // Only ActivityNotFoundException produces a message; any other exception is caught
            // with no action.
            if (e instanceof ActivityNotFoundException){
                // show a Toast
                Toast.makeText(MainSettingsActivity.this,R.string.no_suitable_app_for_completing_this_action,Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Shows a dialog built from the about layout, holding the app version and a tappable privacy
     * policy link.
     */
    private void about(){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(R.string.about);
        builder.setPositiveButton(R.string.ok,null);

        LayoutInflater layoutInflater= (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root because the dialog supplies its own container through setView.
        ScrollView about_layout= (ScrollView) layoutInflater.inflate(R.layout.about,null);


        // Retrieve version from android app version and display it
        TextView version_text_view= (TextView) about_layout.findViewById(R.id.version_text_view);
        String version_text= getResources().getString(R.string.version)+": ";
        PackageManager packageManager= getPackageManager();
        // If the package lookup throws or versionName is null, the text stays as the version label
        // followed by a colon and a space.
        try {
            PackageInfo packageInfo=packageManager.getPackageInfo(getPackageName(),0);
            String version_num=packageInfo.versionName;
            if (version_num!=null){
                version_text+=version_num;
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        version_text_view.setText(version_text);


        TextView privacy_text_view= (TextView) about_layout.findViewById(R.id.privacy_text_view);
        SpannableString spannableString=new SpannableString(getResources().getString(R.string.privacy_policy));
        // The underline covers the whole string, from 0 to its length, to mark it as a link;
        // tapping it opens PrivacyActivity over the open dialog.
        spannableString.setSpan(new UnderlineSpan(),0,spannableString.length(),0);
        privacy_text_view.setText(spannableString);
        privacy_text_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainSettingsActivity.this,PrivacyActivity.class));
            }
        });


        builder.setView(about_layout);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.show();
    }

    /**
     * Copies the bundled Call_blocker asset to mydata in the app's files directory only when that
     * file is missing; an existing file is never overwritten.
     */
    private void create_database(){

        File filesDir=getFilesDir();

        File database = new File(filesDir,"mydata");

        if (!database.exists()) {
            try (
                InputStream in = getAssets().open("Call_blocker");
                BufferedInputStream buff = new BufferedInputStream(in);

                FileOutputStream out = new FileOutputStream(database);
                BufferedOutputStream buff_out = new BufferedOutputStream(out)) {

                int i;
                // Reads one byte at a time, and the buffered streams keep this from becoming one
                // storage call per byte; -1 marks the end of the asset.
                while ((i = buff.read()) != -1) {
                    buff_out.write(i);
                }
                // After this the resources close in reverse order, output buffer first and asset
                // stream last; an IOException from the copy or from closing lands in the catch
                // below.
                buff_out.flush();
            } catch (IOException e) {
                e.printStackTrace();
                // A part copy would be taken for the database at the next launch.
                database.delete();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The prompt appears only when the count exceeds 11 and prompting is allowed, otherwise
        // back behaves normally; after 11 counted launches back just closes, and after 12 it shows
        // the dialog.
        if (sharedPreferences.getInt(APP_LAUNCHES_NUMBER_INT_PREF_KEY, 0) > 11 && sharedPreferences.getBoolean(CAN_DISPLAY_RATING_DIALOG_BOOLEAN_PREF_KEY, true)) {


            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.text_view_and_check_box, null);
            CheckBox do_not_rate_check_box = (CheckBox) layout.findViewById(R.id.do_not_show_rate_check_box);
            // The check box writes the gate on every change, so unchecking it before pressing a
            // button turns prompting back on.
            do_not_rate_check_box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        // if checked
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean(CAN_DISPLAY_RATING_DIALOG_BOOLEAN_PREF_KEY, false);
                        editor.apply();
                    } else {
                        // if not checked
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean(CAN_DISPLAY_RATING_DIALOG_BOOLEAN_PREF_KEY, true);
                        editor.apply();
                    }
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // OK opens the store page through Rate, which turns prompting off, and then
                    // closes the activity.
                    Rate();
                    finish();
                }
            });
            builder.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Later resets the count to 0, so another 12 counted launches are needed
                    // before the prompt returns; the gate stays as the check box left it.
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt(APP_LAUNCHES_NUMBER_INT_PREF_KEY, 0);
                    editor.apply();
                    finish();
                }
            });
            // Not cancelable, so back or an outside tap cannot dismiss it; only the two buttons
            // close the dialog, and both finish the activity.
            builder.setCancelable(false);
            builder.setView(layout);
            builder.setTitle(R.string.rate);
            builder.show();

        } else {
            super.onBackPressed();
        }
    }
}
