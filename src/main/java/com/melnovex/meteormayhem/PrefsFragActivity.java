/*
 * Hosts the game's settings screen. onCreate places a PrefsFragment, built from the prefs XML,
 * into the layout's container; the action bar's up button closes the activity; and the menu's help
 * item opens a dialog that shows an HTML asset. The static getters let other code read the three
 * boolean options from the default shared preferences without starting this activity, and fall
 * back to the defaults declared here when a key has never been saved. HelpFragmentHC keeps the
 * asset name in its arguments bundle, so its dialog can be rebuilt from those arguments after the
 * fragment is recreated.
 */
package com.melnovex.meteormayhem;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class PrefsFragActivity extends Activity {
    /**
     * Each key is paired with the default its getter returns when no value has been stored yet;
     * the fragment saves values under the keys declared in the prefs XML, so the getters find them
     * only when the keys match.
     */
    private static final String OPT_SHOW_MISSILE_TARGET_LASER = "show_missile_target_laser";
    private static final boolean OPT_SHOW_MISSILE_TARGET_LASER_DEF = false;
    private static final String OPT_PLAY_SOUND_EFFECTS = "sound_effects";
    private static final boolean OPT_PLAY_SOUND_EFFECTS_DEF = true;

    private static final String OPT_LARGE_BUTTONS = "large_buttons";
    private static final boolean OPT_LARGE_BUTTONS_DEF = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prefs_fragment_activity);

        // The fragment is added only when the layout provides the container, and only on first
        // creation: after a rotation the fragment manager restores the one already there.
        if (savedInstanceState == null && findViewById(R.id.fragment_container) != null) {
            PrefsFragment prefsFragment = new PrefsFragment();
            FragmentManager fm = getFragmentManager();
            fm.beginTransaction().add(R.id.fragment_container, prefsFragment).commit();
        }

        // The up arrow is handled in onOptionsItemSelected by finishing, which returns to whatever
        // activity is below this one.
        ActionBar ab = getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
    }


    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.help_only_menu, menu);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The up arrow in the action bar arrives as android.R.id.home.
            case android.R.id.home:
                finish();
                return true;

            case R.id.help_menu_item:
                // Only the asset name is passed here; the file is read when the dialog is created.
                HelpFragmentHC dialog = HelpFragmentHC.newInstance("HelpPrefs.txt");
                FragmentManager fm = getFragmentManager();
                dialog.show(fm, "help");
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @SuppressWarnings("deprecation")
    public static class PrefsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // PreferenceFragment stores its values in the default shared preferences, the same
            // store the static getters below read.
            addPreferencesFromResource(R.xml.prefs);
        }
    }

    public static boolean getShowMissileTargetLaser(Context context)
    {
        // The code default is used only while the key is absent; once the user toggles the option,
        // the stored value wins.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // perhaps it'd be slicker to make the default setting take it value from the xml
        // file the settings is declared in.
        return prefs.getBoolean(OPT_SHOW_MISSILE_TARGET_LASER, OPT_SHOW_MISSILE_TARGET_LASER_DEF);
    }

    public static boolean getPlaySoundEffects(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(OPT_PLAY_SOUND_EFFECTS, OPT_PLAY_SOUND_EFFECTS_DEF);
    }


    public static boolean getLargeButtons(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(OPT_LARGE_BUTTONS, OPT_LARGE_BUTTONS_DEF);
    }




    public static class HelpFragmentHC extends DialogFragment {
        /**
         * Bundle key under which newInstance stores the asset file name and createDialog reads it
         * back.
         */
        static final String KEY_FILE = "key_file";

        public static HelpFragmentHC newInstance(String filename) {
            HelpFragmentHC f = new HelpFragmentHC();

            // Supply the asset file name as an argument.
            Bundle args = new Bundle();
            args.putString(KEY_FILE, filename);
            f.setArguments(args);

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The dialog is built from the arguments rather than from fields, so a dialog that the
            // fragment manager recreates after a rotation shows the same text.
            return createDialog(getActivity(), getArguments());
        }

        /**
         * Also builds the dialog of the support-library HelpFragment, from the same arguments.
         */
        static Dialog createDialog(Activity activity, Bundle data) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            LayoutInflater inflater = activity.getLayoutInflater();
            View view = inflater.inflate(R.layout.help_dialog, null);
            TextView content = (TextView) view.findViewById(R.id.help_content);

            // With no arguments bundle the dialog still opens, with an empty content view.
            String filename = null;

            if(data != null) {
                filename = data.getString(KEY_FILE);
                // The asset text is parsed as HTML, so tags in the file style the help content.
                String html = Utils.getAsset(activity, filename);
                Spanned formatted= Html.fromHtml(html);
                content.setText(formatted);
            } else {
                content.setText(null);
            }

            builder.setView(view);

            builder.setTitle("Help")
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });            // Create the AlertDialog object and return it
            return builder.create();
        }
    }
}
