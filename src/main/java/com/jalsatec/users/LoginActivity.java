/*
 * Hosts the login form and reports its outcome to whatever started it. LoginFragment calls
 * returnLoginResult with whether the login worked, returnToRegister to switch to registration, or
 * changeTitle to retitle the toolbar.
 */
package com.jalsatec.users;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jalsatec.users.fragments.LoginFragment;
import com.jalsatec.users.tools.Utils;

/**
 * Hosts LoginFragment. Answers with the "resultCode" extra it was started with (200 without one).
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.login);
        }
        // After recreation the restored login fragment is kept.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, LoginFragment.newInstance()).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    public void returnLoginResult(boolean loggedIn) {
        // Success and failure use the same code, so the caller has to read the "loggedIn" extra to
        // tell them apart.
        setResult(getIntent().getIntExtra("resultCode", Utils.RESULT_CODE_LOGIN), new Intent().putExtra("loggedIn", loggedIn));
        finish();
    }

    public void returnToRegister() {
        // Uses a fixed code and ignores any "resultCode" extra the caller passed.
        setResult(Utils.RESULT_CODE_REGISTER, new Intent());
        finish();
    }

    public void changeTitle(int titleRes) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleRes);
        }
    }
}
