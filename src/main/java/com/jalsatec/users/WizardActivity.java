/*
 * Walks the user through an offer's questionnaire one question at a time and sends every answer in
 * one call. The questions come from the intent or from a load task; start then sizes the answer
 * array, and showQuestion builds the view for each question. readAnswer copies the view's answer
 * back before every move, and current is the index that both buttons, readAnswer and showQuestion
 * share. The buttons rely on preguntas and respuestas, which start sets. AsyncTaskWizard either
 * loads the questions or sends the answers, depending on whether it is given parameters.
 */
package com.jalsatec.users;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jalsatec.users.restbase.rest;
import com.jalsatec.users.tools.Utils;
import com.jalsatec.users.tools.customException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Answers an offer's questionnaire one question at a time ("offerid", and "queid"/"preguntas" when
 * the apply call gave them; otherwise they are loaded). Sends the answers with
 * rest.answerQuestionnaire.
 */
public class WizardActivity extends AppCompatActivity {

    /**
     * Offer id from the intent, 0 when missing; it is used to load the questionnaire and is sent
     * back as "ofeid".
     */
    private int offerid;
    /**
     * Questionnaire id from the intent or from the load answer, sent back as "queid".
     */
    private String queid;
    private JSONArray preguntas;
    /**
     * One slot per question, in the same order as preguntas; null marks an unanswered question.
     */
    private String[] respuestas;
    /**
     * Index of the question on screen; readAnswer writes into this slot.
     */
    private int current;

    private TextView lblStep, lblQuestion;
    private FrameLayout answerView;
    private Button btnBack, btnNext;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.answer_questionnaire);
        }
        lblStep = findViewById(R.id.lblWizardStep);
        lblQuestion = findViewById(R.id.lblWizardQuestion);
        answerView = findViewById(R.id.wizardAnswer);
        btnBack = findViewById(R.id.btnWizardBack);
        btnNext = findViewById(R.id.btnWizardNext);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The answer is stored even when empty, so going back never needs a valid answer;
                // index 0 cannot go back because the button is disabled there.
                readAnswer();
                showQuestion(current - 1);
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // readAnswer runs first in every case and stores the answer; a null answer blocks
                // both moving on and sending.
                if (readAnswer() == null) {
                    showToast(getString(R.string.wizard_answer_required));
                } else if (current < preguntas.length() - 1) {
                    showQuestion(current + 1);
                } else {
                    sendAnswers();
                }
            }
        });

        Intent i = getIntent();
        offerid = i.getIntExtra("offerid", 0);
        // With "preguntas" given, the questionnaire starts at once, and "queid" is null if that
        // extra is missing; otherwise AsyncTaskWizard with no parameters loads it.
        if (i.hasExtra("preguntas")) {
            try {
                start(i.getStringExtra("queid"), new JSONArray(i.getStringExtra("preguntas")));
            } catch (JSONException e) {
                showToast(getString(R.string.error_generic_json));
                finish();
            }
        } else {
            new AsyncTaskWizard(null).execute();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private void start(String queid, JSONArray preguntas) {
        // An empty questionnaire ends the activity, since there is no question 0 to show.
        if (preguntas.length() == 0) {
            showToast(getString(R.string.error_generic));
            finish();
            return;
        }
        this.queid = queid;
        this.preguntas = preguntas;
        // The new array resets every answer to null.
        respuestas = new String[preguntas.length()];
        showQuestion(0);
    }

    /**
     * Builds the answer view for the question's type, filled with any answer already given.
     */
    private void showQuestion(int index) {
        try {
            JSONObject q = preguntas.getJSONObject(index);
            // current changes only after the question object has been read, so a missing index
            // throws before it moves and the catch below ends the activity.
            current = index;
            // For index 1 of 5 questions the label gets 2 and 5, counting from one.
            lblStep.setText(getString(R.string.wizard_step, index + 1, preguntas.length()));
            lblQuestion.setText(q.getString("pregunta"));
            btnBack.setEnabled(index > 0);
            // On the last index Next becomes Send, which matches the click handler's choice to
            // call sendAnswers there.
            btnNext.setText(index == preguntas.length() - 1 ? R.string.wizard_send : R.string.wizard_next);
            // The answer view is kept as the only child, which readAnswer relies on when it reads
            // child 0.
            answerView.removeAllViews();
            int tipo = q.getInt("tipo");
            if (tipo == Utils.QUESTION_OPEN) {
                EditText et = new EditText(this);
                // setText(null) shows empty text, so an unanswered open question starts blank.
                et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                et.setText(respuestas[index]);
                answerView.addView(et);
                return;
            }
            RadioGroup group = new RadioGroup(this);
            if (tipo == Utils.QUESTION_YES_NO) {
                // Yes/no answers are stored as Utils.NEGATIVE or Utils.AFFIRMATIVE, not as the
                // text shown.
                group.addView(radio(getString(R.string.wizard_no), Utils.NEGATIVE, respuestas[index]));
                // The yes button goes in at Utils.ANSWER_YES_POSITION instead of being appended,
                // so that constant decides its place next to no.
                group.addView(radio(getString(R.string.wizard_yes), Utils.AFFIRMATIVE, respuestas[index]),
                        Utils.ANSWER_YES_POSITION);
            } else {
                // Scale questions lay their options out in a row; other non-open, non-yes/no types
                // list them vertically from "opciones".
                if (tipo == Utils.QUESTION_SCALE) {
                    group.setOrientation(RadioGroup.HORIZONTAL);
                }
                JSONArray opciones = q.getJSONArray("opciones");
                for (int i = 0; i < opciones.length(); i++) {
                    JSONObject o = opciones.getJSONObject(i);
                    // The option's "id" becomes the stored answer; its text is only shown.
                    group.addView(radio(o.getString("opcion"), o.getString("id"), respuestas[index]));
                }
            }
            answerView.addView(group);
        } catch (JSONException e) {
            showToast(getString(R.string.error_generic_json));
            finish();
        }
    }

    private RadioButton radio(String text, String value, String answer) {
        RadioButton rb = new RadioButton(this);
        // The generated id lets the RadioGroup track the checked button and lets readAnswer find
        // it again.
        rb.setId(View.generateViewId());
        rb.setText(text);
        rb.setTag(value);
        // Restores an earlier answer; a null answer equals nothing, so no button starts checked.
        rb.setChecked(value.equals(answer));
        return rb;
    }

    /**
     * Keeps the current question's answer and returns it, or null when it is unanswered.
     */
    private String readAnswer() {
        View v = answerView.getChildAt(0);
        String answer = null;
        if (v instanceof EditText) {
            // Trimmed, so text made only of spaces counts as no answer below.
            answer = ((EditText) v).getText().toString().trim();
        } else if (v instanceof RadioGroup) {
            RadioGroup group = (RadioGroup) v;
            // -1 means no button is checked; the tag holds the value set in radio.
            if (group.getCheckedRadioButtonId() != -1) {
                answer = (String) group.findViewById(group.getCheckedRadioButtonId()).getTag();
            }
        }
        // Empty text becomes null, so callers test a single value for unanswered.
        if (answer != null && answer.isEmpty()) {
            answer = null;
        }
        respuestas[current] = answer;
        return answer;
    }

    private void sendAnswers() {
        try {
            JSONArray list = new JSONArray();
            for (int i = 0; i < preguntas.length(); i++) {
                // Answers go in question order with each question's "id"; none is null here,
                // because Next needs an answer on every question before moving past it or sending.
                list.put(new JSONObject().put("id", preguntas.getJSONObject(i).getString("id"))
                        .put("respuesta", respuestas[i]));
            }
            HashMap<String, Object> p = new HashMap<>();
            // The offer id is sent as text, and the answer list is passed as a JSONArray inside
            // the map.
            p.put("ofeid", String.valueOf(offerid));
            p.put("queid", queid);
            p.put("respuestas", list);
            new AsyncTaskWizard(p).execute();
        } catch (JSONException e) {
            showToast(getString(R.string.error_generic_json));
        }
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Loads the questionnaire (params null) or sends the answers.
     */
    private class AsyncTaskWizard extends AsyncTask<Void, Void, JSONObject> {

        /**
         * Null means load the questionnaire; otherwise it holds the answers to send.
         */
        private final HashMap<String, Object> params;
        /**
         * Set in doInBackground and read in onPostExecute, which run in that order.
         */
        private Exception error;

        AsyncTaskWizard(HashMap<String, Object> params) {
            this.params = params;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(WizardActivity.this);
            progressDialog.setMessage(getString(params == null ? R.string.loading_questionnaires : R.string.wizard_sending));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(Void... v) {
            try {
                return params == null ? rest.getQuestionnaire(String.valueOf(offerid)) : rest.answerQuestionnaire(params);
            } catch (customException | JSONException e) {
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject answer) {
            progressDialog.dismiss();
            try {
                // Success needs a non-empty answer with "success" true, and the same check serves
                // both loading and sending.
                if (answer != null && answer.length() > 0 && answer.getBoolean("success")) {
                    if (params == null) {
                        JSONObject items = answer.getJSONObject("items");
                        // Loading goes on into start, which shows a toast and finishes by itself
                        // when the list is empty.
                        start(items.getString("queid"), items.getJSONArray("preguntas"));
                    } else {
                        showToast(getString(R.string.wizard_success));
                        // RESULT_OK tells the caller that the questionnaire was answered.
                        setResult(RESULT_OK, new Intent());
                        finish();
                    }
                    return;
                }
                if (answer != null && answer.has("msgid") && answer.getJSONArray("msgid").length() == 1
                        && answer.getJSONArray("msgid").getString(0).equals(Utils.ERROR_NO_SESSION)) {
                    showToast(getString(R.string.no_session));
                    setResult(Utils.RESULT_CODE_OPEN_LOGIN, new Intent());
                    finish();
                    return;
                }
                // A customException's message is shown; a JSONException from the call, or a false
                // "success", gives the generic error.
                showToast(error instanceof customException ? error.getMessage() : getString(R.string.error_generic));
            } catch (JSONException e) {
                showToast(getString(R.string.error_generic_json));
            }
            // Without questions there is nothing to answer; a failed send stays on the last question.
            if (params == null) {
                // Reached only when loading did not succeed, including a JSON error while reading
                // the loaded items, since a successful load returns earlier.
                finish();
            }
        }
    }
}
