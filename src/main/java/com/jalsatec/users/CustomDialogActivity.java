/*
 * Hosts one dialog-style fragment chosen by the "fragment" extra and passes what the user chose
 * back to the starter. The fragment ends the activity through returnListItems, returnResult or
 * closeActivity, and each of these finishes it.
 */
package com.jalsatec.users;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.jalsatec.users.fragments.CustomDialogFragment;
import com.jalsatec.users.fragments.CustomListDialogFragment;
import com.jalsatec.users.fragments.CustomListViewDialogFragment;
import com.jalsatec.users.tools.Utils;

/**
 * Hosts "dialog", "list_dialog" or "listview_dialog" (the "fragment" extra) with the extras as
 * arguments and the "title" extra as title. List results go back under the "resultCode" extra.
 */
public class CustomDialogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getExtras returns null when the intent carries none, so an empty Bundle is used instead
        // and the title falls back to an empty string.
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(extras.getString("title", ""));
        }
        // The title is set on every creation, but after recreation the restored fragment is kept
        // and no new one is added.
        if (savedInstanceState != null) {
            return;
        }
        String name = extras.getString("fragment", "");
        Fragment fragment;
        if (name.equals("list_dialog")) {
            fragment = CustomListDialogFragment.newInstance();
        } else if (name.equals("listview_dialog")) {
            fragment = CustomListViewDialogFragment.newInstance();
        } else if (name.equals("dialog")) {
            fragment = CustomDialogFragment.newInstance();
        } else {
            // A missing or unknown name ends the activity without setting a result.
            finish();
            return;
        }
        // The fragment gets every extra, including "fragment", "title" and any "resultCode".
        fragment.setArguments(extras);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    public void returnListItems(String items, String opeType) {
        // When the starter set no "resultCode", RESULT_CODE_CUSTOM_LIST is used, so the caller's
        // check for that code matches either way.
        setResult(getIntent().getIntExtra("resultCode", Utils.RESULT_CODE_CUSTOM_LIST),
                new Intent().putExtra("items", items).putExtra("ope_type", opeType));
        finish();
    }

    public void closeActivity() {
        finish();
    }

    public void returnResult(int code) {
        setResult(code, new Intent());
        finish();
    }
}
