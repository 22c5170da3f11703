/*
 * Hosts one screen chosen by the "fragment" extra, and lets its fragments swap wizard steps, open
 * a message, change the title or finish with a result. onCreate maps the name to a fragment and a
 * title, and a missing or unknown name finishes at once. A message detail is pushed on the back
 * stack, while wizard steps replace each other without one, so Back from any step leaves the
 * activity. returnConfirmCVResult answers with the "resultCode" extra of the starting intent.
 */
package com.jalsatec.users;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.jalsatec.users.fragments.ActivitiesListFragment;
import com.jalsatec.users.fragments.CVStep2Fragment;
import com.jalsatec.users.fragments.CVStep3Fragment;
import com.jalsatec.users.fragments.CVStep4Fragment;
import com.jalsatec.users.fragments.CVStepFragment;
import com.jalsatec.users.fragments.ConfirmCVFragment;
import com.jalsatec.users.fragments.GenericListFragment;
import com.jalsatec.users.fragments.MapFragment;
import com.jalsatec.users.fragments.MessageDetailFragment;
import com.jalsatec.users.fragments.MessagesListFragment;
import com.jalsatec.users.fragments.ProfileFragment;
import com.jalsatec.users.fragments.SendFragment;

/**
 * Hosts the fragment named by the "fragment" extra, with the intent extras as its arguments:
 * send, activities, confirm_cv, profile, cv_missing_data, map, messages and cv_wizard.
 * Results carry the "resultCode" extra it was started with.
 */
public class GeneralActivity extends AppCompatActivity implements MessagesListFragment.MessagesListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        // After recreation the fragment manager restores the fragment, and the title below is not
        // set again here.
        if (savedInstanceState != null) {
            return;
        }
        String name = getIntent().getStringExtra("fragment");
        Fragment fragment = null;
        // Stays 0 only when no name matched, and that case finishes before the title is used.
        int title = 0;
        if ("send".equals(name)) {
            fragment = SendFragment.newInstance();
            title = R.string.send_cv;
        } else if ("activities".equals(name)) {
            fragment = ActivitiesListFragment.newInstance();
            title = R.string.my_activities;
        } else if ("confirm_cv".equals(name)) {
            fragment = ConfirmCVFragment.newInstance();
            title = R.string.update_cv;
        } else if ("profile".equals(name)) {
            fragment = ProfileFragment.newInstance();
            title = R.string.personal;
        } else if ("cv_missing_data".equals(name)) {
            fragment = GenericListFragment.newInstance();
            title = R.string.update_cv;
        } else if ("map".equals(name)) {
            fragment = MapFragment.newInstance();
            title = R.string.map_location;
        } else if ("messages".equals(name)) {
            fragment = MessagesListFragment.newInstance();
            title = R.string.received_messages;
        } else if ("cv_wizard".equals(name)) {
            // The wizard always opens at the first step; StepFragment moves between steps after
            // that.
            fragment = CVStepFragment.newInstance(null, null);
            title = R.string.update_cv;
        }
        if (fragment == null) {
            finish();
            return;
        }
        if (ab != null) {
            ab.setTitle(title);
        }
        // The step fragments set their own arguments in newInstance; the others get the extras.
        if (fragment.getArguments() == null) {
            Bundle args = getIntent().getExtras();
            fragment.setArguments(args != null ? args : new Bundle());
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onMessageSelected(ReceivedMessageList message) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, MessageDetailFragment.newInstance(message.getId()))
                .addToBackStack(null).commit();
    }

    /**
     * Shows step 1 to 4 of the CV wizard in place of the current one.
     */
    public void StepFragment(int step) {
        // Any value other than 2, 3 or 4, including 1 and out-of-range numbers, shows the first
        // step.
        Fragment fragment;
        if (step == 2) {
            fragment = CVStep2Fragment.newInstance(null, null);
        } else if (step == 3) {
            fragment = CVStep3Fragment.newInstance(null, null);
        } else if (step == 4) {
            fragment = CVStep4Fragment.newInstance(null, null);
        } else {
            fragment = CVStepFragment.newInstance(null, null);
        }
        // No back-stack entry is added, so the new step takes the old one's place and Back leaves
        // the activity instead of going to the previous step.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * Lets a hosted fragment replace the title chosen in onCreate.
     */
    public void onSectionAttached(int titleRes) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleRes);
        }
    }

    public void returnConfirmCVResult(boolean gonnaUpdate) {
        // The CV wizard is started without a result: it opens the CV screen itself.
        if (gonnaUpdate && "cv_wizard".equals(getIntent().getStringExtra("fragment"))) {
            startActivity(new Intent(this, CurriculumActivity.class));
        }
        // The result is sent even after CurriculumActivity has been started; without a
        // "resultCode" extra the code is 0, which is RESULT_CANCELED, and the "gonnaUpdate" extra
        // tells the caller which choice was made.
        setResult(getIntent().getIntExtra("resultCode", 0), new Intent().putExtra("gonnaUpdate", gonnaUpdate));
        finish();
    }

    public void returnResult(int code) {
        setResult(code, new Intent());
        finish();
    }

    public void closeActivity() {
        finish();
    }

    public void closeCurrentFragment() {
        // With a message detail on the back stack this returns to the list; otherwise there is
        // nothing to pop and the activity finishes.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }
}
