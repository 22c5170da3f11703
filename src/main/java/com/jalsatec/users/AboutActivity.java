package com.jalsatec.users;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Calendar;

public class AboutActivity extends AppCompatActivity {
    /**
     * The Calendar is taken when the activity object is created, and onCreate reads only its year
     * field.
     */
    private Calendar c = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // If the layout has no toolbar, or no action bar results, the title and up-navigation
        // setup is skipped instead of failing.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayShowHomeEnabled(true);
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                supportActionBar.setHomeButtonEnabled(true);
                supportActionBar.setTitle(R.string.about);
            }
        }

        TextView about_terminoslegales = findViewById(R.id.about_terminoslegales);
        TextView about_copyright = findViewById(R.id.about_copyright);
        TextView about_version = findViewById(R.id.about_version);
        TextView general_text = findViewById(R.id.GeneralText);
        try {
            // The version is built as versionName + "." + versionCode; for example, name "1.2" and
            // code 5 give "1.2.5", which is placed into the about_version format string.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            about_version.setText(String.format(getString(R.string.about_version), pInfo.versionName + "." + pInfo.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the app's own package cannot be found, the format is filled with an empty string,
            // so the label still shows its fixed text.
            about_version.setText(String.format(getString(R.string.about_version), ""));
        }

        about_copyright.setText(String.format(getString(R.string.about_copyright), Integer.toString(c.get(Calendar.YEAR))));

        about_terminoslegales.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The touch is taken until the finger lifts, which alone opens the page: once a
                // tap, and never for a scroll, which ends cancelled.
                if (event.getAction() != MotionEvent.ACTION_UP) return true;
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("http://www.jobsite.example/about/legal/"));
                startActivity(browserIntent);
                // After starting the browser, the window asks for the soft keyboard in the visible
                // state.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                // Returning false leaves the lifting event unconsumed, so the view keeps its own
                // handling of it.
                return false;
            }
        });

        general_text.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The same rule as the legal link applies here: only the lifting event opens the
                // site's root page.
                if (event.getAction() != MotionEvent.ACTION_UP) return true;
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("http://www.jobsite.example"));
                startActivity(browserIntent);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                return false;
            }
        });
    }
}
