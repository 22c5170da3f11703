/*
 * Hosts the CV editor in a single container: the summary goes there first, and each section form
 * is swapped in over it with a back-stack entry named after the section, so popping a form brings
 * the summary back. The forms call back into this activity to open another form, start a dialog or
 * photo activity, report a save answer or close themselves. Results from CustomDialogActivity and
 * PhotoActivity come back through onActivityResult. There, login and header codes become this
 * activity's own result, and list items are handed to the form currently on screen.
 */
package com.jalsatec.users;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.jalsatec.users.fragments.CVAddressFragment;
import com.jalsatec.users.fragments.CVBasicInfoFragment;
import com.jalsatec.users.fragments.CVChangeEmailFragment;
import com.jalsatec.users.fragments.CVChangePasswordFragment;
import com.jalsatec.users.fragments.CVCourseFragment;
import com.jalsatec.users.fragments.CVExpectationsFragment;
import com.jalsatec.users.fragments.CVLanguageFragment;
import com.jalsatec.users.fragments.CVOtherInfoFragment;
import com.jalsatec.users.fragments.CVPhoneNumbersFragment;
import com.jalsatec.users.fragments.CVReferenceFragment;
import com.jalsatec.users.fragments.CVRegisterDataFragment;
import com.jalsatec.users.fragments.CVSocialMediaFragment;
import com.jalsatec.users.fragments.CVStudyFragment;
import com.jalsatec.users.fragments.CVWorkExperienceFragment;
import com.jalsatec.users.fragments.CurriculumActivityFragment;
import com.jalsatec.users.tools.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CV editor: the summary (CurriculumActivityFragment) and, on the back stack, one form per
 * section. When the drawer header data changed it finishes with 216, unless another code is set.
 */
public class CurriculumActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.edit_cv);
        }
        // Runs only on a fresh start; after recreation the fragment manager restores the summary
        // and any open forms, and a new replace would throw away the restored form.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, CurriculumActivityFragment.newInstance()).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves like Back: it pops the current section form, or finishes the activity when
        // only the summary is left.
        onBackPressed();
        return true;
    }

    public void addFragment(String name) {
        // The form gets an empty Bundle, so it finds no "info" key.
        addFragment(name, new Bundle());
    }

    /**
     * The form reads its section data as JSON text from the "info" argument; the JSONArray
     * overload below uses the same key, so each form has to know which of the two shapes it
     * receives.
     */
    public void addFragment(String name, JSONObject info) {
        Bundle args = new Bundle();
        args.putString("info", info.toString());
        addFragment(name, args);
    }

    public void addFragment(String name, JSONArray info) {
        Bundle args = new Bundle();
        args.putString("info", info.toString());
        addFragment(name, args);
    }

    private void addFragment(String name, Bundle args) {
        Fragment fragment;
        // An unknown name returns before any transaction, so nothing happens for it.
        switch (name) {
            case "RegisterData": fragment = CVRegisterDataFragment.newInstance(); break;
            case "ChangePassword": fragment = CVChangePasswordFragment.newInstance(); break;
            case "ChangeEmail": fragment = CVChangeEmailFragment.newInstance(); break;
            case "BasicInfo": fragment = CVBasicInfoFragment.newInstance(); break;
            case "Address": fragment = CVAddressFragment.newInstance(); break;
            case "PhoneNumbers": fragment = CVPhoneNumbersFragment.newInstance(); break;
            case "SocialMedia": fragment = CVSocialMediaFragment.newInstance(); break;
            case "Studies": fragment = CVStudyFragment.newInstance(); break;
            case "Courses": fragment = CVCourseFragment.newInstance(); break;
            case "Language": fragment = CVLanguageFragment.newInstance(); break;
            case "WorkExperience": fragment = CVWorkExperienceFragment.newInstance(); break;
            case "Expectations": fragment = CVExpectationsFragment.newInstance(); break;
            case "Reference": fragment = CVReferenceFragment.newInstance(); break;
            case "OtherInfo": fragment = CVOtherInfoFragment.newInstance(); break;
            default: return;
        }
        fragment.setArguments(args);
        // Because of addToBackStack(name), Back or closeCurrentFragment later pops this
        // transaction and shows the previous fragment again.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment)
                .addToBackStack(name).commit();
    }

    /**
     * type "CustomDialog" opens CustomDialogActivity with desc as its fragment; "PhotoActivity"
     * opens PhotoActivity. Both report back in onActivityResult.
     */
    public void openNewActivity(String type, String desc, Bundle args) {
        // Copying args keeps the keys added below out of the caller's Bundle.
        Bundle b = args != null ? new Bundle(args) : new Bundle();
        if (type.equals("CustomDialog") && desc != null) {
            b.putString("fragment", desc);
            // Only list_dialog gets an explicit "resultCode"; CustomDialogActivity.returnListItems
            // answers with it, and onActivityResult below matches that code.
            if (desc.equals("list_dialog")) {
                b.putInt("resultCode", Utils.RESULT_CODE_CUSTOM_LIST);
            }
            startActivityForResult(new Intent(this, CustomDialogActivity.class).putExtras(b), Utils.REQUEST_CODE_CUSTOM_DIALOG);
        } else if (type.equals("PhotoActivity")) {
            startActivityForResult(new Intent(this, PhotoActivity.class).putExtras(b), Utils.REQUEST_CODE_PHOTOCV);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is checked before the request code, so a login or header result from
        // either child activity is handled the same way.
        if (resultCode == Utils.RESULT_CODE_OPEN_LOGIN) {
            // Without a session the whole editor closes and hands RESULT_CODE_OPEN_LOGIN to its
            // caller.
            returnResult(Utils.RESULT_CODE_OPEN_LOGIN);
        } else if (resultCode == Utils.RESULT_CODE_UPDATE_HEADER) {
            // The header code is only recorded and the user stays in the editor; a later setResult
            // replaces it.
            setResult(Utils.RESULT_CODE_UPDATE_HEADER, new Intent());
        } else if (requestCode == Utils.REQUEST_CODE_CUSTOM_DIALOG && resultCode == Utils.RESULT_CODE_CUSTOM_LIST && data != null) {
            String items = data.getStringExtra("items");
            String opeType = data.getStringExtra("ope_type");
            // Items go to the form currently in the container; any other form, or
            // CVOtherInfoFragment with an ope_type other than "hobbies", drops them.
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
            if (current instanceof CVOtherInfoFragment && "hobbies".equals(opeType)) {
                ((CVOtherInfoFragment) current).setNewHobbies(items);
            } else if (current instanceof CVExpectationsFragment) {
                ((CVExpectationsFragment) current).setNewItems(items, opeType);
            }
        }
    }

    /**
     * Handles a save answer for the section forms that do not handle their own.
     */
    public void manageSimpleAnswer(JSONObject answer) {
        try {
            // A missing or empty answer counts as a failed save.
            if (answer == null || answer.length() == 0) {
                showToast(getString(R.string.error_saving_data));
            } else if (answer.getBoolean("success")) {
                showToast(getString(R.string.saving_data_success));
                // On success the form is popped and the user is back on the summary.
                closeCurrentFragment();
            } else if (answer.has("msgid") && answer.getJSONArray("msgid").length() == 1
                    && answer.getJSONArray("msgid").getString(0).equals(Utils.ERROR_NO_SESSION)) {
                // The session error counts only when it is the single message id; with other ids
                // beside it the generic error is shown instead.
                showToast(getString(R.string.no_session));
                returnResult(Utils.RESULT_CODE_OPEN_LOGIN);
            } else {
                showToast(getString(R.string.error_generic));
            }
        } catch (JSONException e) {
            showToast(getString(R.string.error_generic_json));
        }
    }

    public void closeActivity() {
        // Finishing without setResult keeps any result set earlier, such as the header update.
        finish();
    }

    /**
     * Pops the current section form. A closing CVRegisterDataFragment or CVChangeEmailFragment has
     * saved name or email, so the result becomes 216 for the drawer header.
     */
    public void closeCurrentFragment() {
        // The check runs before popBackStack, while the closing form is still the one in the
        // container.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
        if (current instanceof CVRegisterDataFragment || current instanceof CVChangeEmailFragment) {
            setResult(Utils.RESULT_CODE_UPDATE_HEADER, new Intent());
        }
        getSupportFragmentManager().popBackStack();
    }

    public void returnResult(int code) {
        // This replaces any header result set earlier, so the caller gets only this code.
        setResult(code, new Intent());
        finish();
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
