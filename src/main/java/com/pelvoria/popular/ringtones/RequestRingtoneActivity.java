/*
 * Collects a ringtone request from a form and sends it to the server in the background. Tapping
 * send checks for a non-empty title and a valid email. It then builds a ModelRequest from the
 * spinner and the trimmed fields, starts SendRequestTask on the thread pool and closes the screen
 * at once. The task builds the request URL and issues an HTTP GET whose answer is not read.
 */
package com.pelvoria.popular.ringtones;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.pelvoria.popular.ringtones.common.Commons;
import com.pelvoria.popular.ringtones.request.HttpGetService;
import com.pelvoria.popular.ringtones.request.ModelRequest;
import com.pelvoria.popular.ringtones.request.URLBuilder;

/**
 * Form asking the server for a ringtone that the catalogue lacks: type, title, singer and email.
 */
public class RequestRingtoneActivity extends BaseActivity {
    private Spinner typeSpinner;
    private EditText titleEdit, singerEdit, emailEdit;

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_request_ringtone);
        setTitle(R.string.request_ringtone);
        typeSpinner = findViewById(R.id.request_type);
        titleEdit = findViewById(R.id.request_title);
        singerEdit = findViewById(R.id.request_singer);
        emailEdit = findViewById(R.id.request_email);
        // The activity itself is the send button's listener, and onClick below does not check
        // which view was tapped. Giving this listener to another view would also submit the form.
        findViewById(R.id.request_send).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Trimmed first, so an address with surrounding spaces is checked and sent without them.
        String email = emailEdit.getText().toString().trim();
        // A title and a valid email are required; nothing is sent otherwise.
        if (TextUtils.isEmpty(titleEdit.getText().toString().trim())) {
            Toast.makeText(this, R.string.request_title_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!Commons.isEmailValid(email)) {
            Toast.makeText(this, R.string.request_email_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        // The spinner's selection goes as its text. The singer is optional and may be empty.
        ModelRequest request = new ModelRequest(typeSpinner.getSelectedItem().toString(),
                titleEdit.getText().toString().trim(), singerEdit.getText().toString().trim(), email);
        // Not awaited: the form thanks and closes once the request is on its way.
        new SendRequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        // Shown before the task has run, so it cannot tell whether the request arrived.
        Toast.makeText(this, R.string.request_sent, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Static, so the task keeps no reference to the activity, which finishes right after starting
     * it.
     */
    private static class SendRequestTask extends AsyncTask<ModelRequest, Void, Void> {
        @Override
        protected Void doInBackground(ModelRequest... params) {
            // The result is discarded, so the user is never told whether the request arrived.
            HttpGetService.getSourceWithLogging(URLBuilder.getInstance().getRequestUrl(params[0]), false);
            return null;
        }
    }
}
