/*
 * Shows the address from the intent's url extra in a WebView with JavaScript enabled, behind a
 * progress dialog until the first page finishes loading. When a finished page's address contains
 * the apply path checked in onPageFinished, it shows a success dialog. Accepting that dialog
 * returns RESULT_CODE as the activity result and closes the screen.
 */
package com.jalsatec.users;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class WebActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private ActionBar bar;
    private String url = "";
    private ProgressDialog mProgress = null;
    /**
     * Stays 0 unless the start address contains the prefix checked in onCreate; in that case it
     * takes the resultCode extra.
     */
    private Integer RESULT_CODE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            bar = getSupportActionBar();
            if (bar != null) {
                bar.setDisplayShowHomeEnabled(true);
                bar.setDisplayHomeAsUpEnabled(true);
                bar.setHomeButtonEnabled(true);
                bar.setTitle(R.string.m_jalsatec);
            }
        }

        // Loading runs on every creation, so a recreated activity shows the page again with its
        // client.
        Bundle b = getIntent().getExtras();
        url = b.getString("url");
        if (url.contains("http://m.jobportal.example/login_remoto/autologueo_cuestionario/")){
            RESULT_CODE = b.getInt("resultCode");
        }

        WebView myWebView = (WebView) findViewById(R.id.webview);
        // Replaced by the client set below, so only that later client's onPageFinished runs.
        myWebView.setWebViewClient(new WebViewClient());
        myWebView.setWebChromeClient(new WebChromeClient());

        myWebView.getSettings().setJavaScriptEnabled(true);
        // mProgress starts null, so the dialog shows once per creation; onPageFinished sets it to
        // null after dismissing it, so later page loads skip the dismiss.
        if (mProgress == null){
            mProgress = new ProgressDialog(this);
            mProgress.setMessage(getString(R.string.loading));
            mProgress.show();
        }

        myWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url){
                if (mProgress != null && mProgress.isShowing()) {
                    mProgress.dismiss();
                    mProgress = null;
                }
                // Every finished page whose address holds this path shows the dialog, including a
                // later load of the same page.
                if (url.contains("http://m.jobportal.example/ofertas/postular")) {
                    showAlertMessage();
                }
            }
        });
        myWebView.loadUrl(url);
    }

    private void showAlertMessage(){
        new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(getString(R.string.apply_success))
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent();
                        // The result is set before finish so the calling activity receives
                        // RESULT_CODE in onActivityResult.
                        setResult(WebActivity.this.RESULT_CODE, i);
                        finish();
                    }
                }).show();
    }
}
