/*
 * Main menu screen: it wires four buttons and an options menu to the same actions, shows the
 * stored high score and hosts a GL view whose lifecycle follows the activity. onResume reloads the
 * score from Persistence on every return, so a score saved during a game is shown as soon as the
 * player comes back. The About dialog receives the app's version name through fragment arguments.
 */
package com.melnovex.meteormayhem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

public class MeteorMayhem extends FragmentActivity implements OnClickListener
{
	private TextView _highScoreView;
	private String _highScoreLabel;
	private int _highScore;
	private ViewGroup viewGroup;
	
	/**
	 * GL view taken from the layout; onPause and onResume forward to it, so it stops and restarts
	 * with this activity.
	 */
	GLViewDemo _view;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        viewGroup = (ViewGroup)findViewById(R.id.main_layout);
        
        // All four buttons share this activity as listener; onClick tells them apart by view id.
        findViewById(R.id.new_game_button).setOnClickListener(this);
        findViewById(R.id.about_button).setOnClickListener(this);
        findViewById(R.id.help_button).setOnClickListener(this);
        findViewById(R.id.prefs_button).setOnClickListener(this);
        
        _highScoreView = (TextView)findViewById(R.id.high_score);
        // The label text is read once here and joined with the number on each resume.
        _highScoreLabel = getResources().getString(R.string.highscore_long);
        
        _view = (GLViewDemo)findViewById(R.id.glsurfaceviewdemo);
        DisplayMetrics metrics = new DisplayMetrics();
        // The density factor is 1.0 on a baseline-density screen and larger on denser ones; it is
        // handed to the view.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        _view.setScreenDensity(metrics.density);
    }

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}

	@Override
	protected void onPause() 
	{
		// The GL view is paused before the activity's own pause.
		_view.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Read fresh on every resume rather than once in onCreate; Persistence gives 0 when no
		// score has been saved, so the label reads the label text followed by " 0" on first
		// launch, or " 1200" after a stored 1200.
		_highScore = new Persistence(this).getHighScore();
		String highScoreStr = _highScoreLabel + " " + Integer.toString(_highScore);
		_highScoreView.setText(highScoreStr);
		
		_view.onResume();
	}

	//event handling for this activity
	public void onClick(View view)
	{
		switch(view.getId())
		{
		case R.id.new_game_button:
			startActivity(new Intent(this, GameActivity.class));
			break;
		case R.id.about_button:
			showAboutDialog();
			break;
		case R.id.help_button:
			// Passes the name Help.txt and shows the dialog under the tag "help"; the options menu
			// opens the same dialog.
			HelpFragment.newInstance("Help.txt").show(getSupportFragmentManager(), "help");
			break;
		case R.id.prefs_button:
			startActivity(new Intent(this, PrefsFragActivity.class));
			break;
		}
	}
	
	private void showAboutDialog()
	{
		String version = "";
		PackageManager pkgManager = getPackageManager();
		try
		{
			// Looks up this package's own versionName; flag 0 asks for no extra package details.
			version = pkgManager.getPackageInfo("com.melnovex.meteormayhem", 0).versionName;
		}
		catch (NameNotFoundException e) 
		{
			// Do nothing if we don't have a version - this won't stop the
			// application from running, just won't display the version number
		}
		
		DialogFragment dialog = AboutFragment.getInstance(version);
		FragmentManager manager = getSupportFragmentManager();	
		dialog.show(manager, "about");
	}

	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning true lets the inflated menu be displayed.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		case R.id.about_item:
			showAboutDialog();
			return true;
		case R.id.help_menu_item:
			HelpFragment.newInstance("Help.txt").show(getSupportFragmentManager(), "help");
			return true;
		case R.id.prefs_menu_item:
			startActivity(new Intent(this, PrefsFragActivity.class));
			return true;
		}
		// Ids not handled here go to the superclass.
		return super.onOptionsItemSelected(item);
	}
			
	/**
	 * Static nested class so the framework can recreate it with no outer instance; the version
	 * travels in the arguments bundle, which survives recreation.
	 */
	public static class AboutFragment extends DialogFragment
	{
		public static AboutFragment getInstance(final String version)
		{
			AboutFragment aboutDialog = new AboutFragment();
			Bundle args = new Bundle();
			args.putString("Version", version);
			aboutDialog.setArguments(args);
			return aboutDialog;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			LayoutInflater inflater = getActivity().getLayoutInflater();
			View view = inflater.inflate(R.layout.about_dialog, null);

			TextView versionView = (TextView)view.findViewById(R.id.version);
			// The "Version" key must match the one written in getInstance.
			versionView.setText(getArguments().getString("Version"));
			builder.setView(view);

			// Back or an outside touch cancels the dialog, and the OK button dismisses it.
			builder.setTitle(R.string.about_label).setCancelable(true).setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});

			return builder.create();
		}
	}	
}
