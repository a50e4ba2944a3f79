/*
 * Exit prompt asking the user to rate the app, with a feedback form as fallback. Each button gets
 * its own listener keyed by a label constant, and the listener branches on that key. Yes and Later
 * store the don't-show-again flag, mark MainActivity for exit cleanup and close the task's
 * activities. No swaps the choices for the feedback form, Send posts non-blank text in the
 * background before exiting, and Cancel just exits. When this screen is destroyed, MainActivity's
 * back press can show the rating prompt again.
 */
package com.pelvoria.popular.ringtones;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvoria.popular.ringtones.reference.RingtonePreferences;
import com.pelvoria.popular.ringtones.request.HttpGetService;

import org.pelvoria.apprater.AppRater;

public class DialogExitActivity extends AppCompatActivity {
    private final String RATE_LATER = "Later";
    private final String RATE_YES = "Yes";
    private final String RATE_NO = "No";
    private final String RATE_SEND = "Send";
    private final String RATE_CANCEL = "Cancel";

    private Button btnYes;
    private Button btnNo;
    private Button btnLater;
    private Button btnSend;
    private Button btnCancel;
    private EditText feedback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            // Clearing the bundle before super.onCreate discards restored state. The dialog
            // therefore always opens with the three rating choices, never with the feedback form.
            savedInstanceState.clear();
        }

        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dialog_exit);
        initView();
    }

    private void initView() {

        feedback = findViewById(R.id.feedbackForm);

        btnNo = findViewById(R.id.btn_rate_no);
        btnNo.setOnClickListener(new MyOnClickListener(RATE_NO));

        btnYes = findViewById(R.id.btn_rate_yes);
        btnYes.setOnClickListener(new MyOnClickListener(RATE_YES));

        btnLater = findViewById(R.id.btn_rate_later);
        btnLater.setOnClickListener(new MyOnClickListener(RATE_LATER));

        btnSend = findViewById(R.id.btn_rate_send);
        btnSend.setOnClickListener(new MyOnClickListener(RATE_SEND));

        btnCancel = findViewById(R.id.btn_rate_cancel);
        btnCancel.setOnClickListener(new MyOnClickListener(RATE_CANCEL));

    }

    /**
     * Hides Yes, No and Later, shows the text field with Send and Cancel, and changes the message
     * to the rating title.
     */
    private void showFeedBack(){
        this.btnSend.setVisibility(View.VISIBLE);
        this.btnCancel.setVisibility(View.VISIBLE);
        this.btnLater.setVisibility(View.GONE);
        this.btnYes.setVisibility(View.GONE);
        this.btnNo.setVisibility(View.GONE);
        this.feedback.setVisibility(View.VISIBLE);
        TextView tv = this.findViewById(R.id.txtMessageDialog);
        tv.setText(this.getString(R.string.rate_title));
    }



    private class MyOnClickListener implements View.OnClickListener{
        private String keyRate  = "";
        private MyOnClickListener(String key) {
            this.keyRate = key;
        }
        @Override
        public void onClick(View v) {
            Activity activity = DialogExitActivity.this;
            if(this.keyRate.equals(RATE_LATER)){
                RingtonePreferences appPreferences = RingtonePreferences.getInstance();
                // Later stores false, so MainActivity shows this dialog again on a later exit. Yes
                // and No store true.
                appPreferences.putBoolean(RingtonePreferences.ReferenceKey.KEY_SAVE_DONT_SHOW_AGAIN,false);
                Toast.makeText(activity,R.string.thanks_for_use,Toast.LENGTH_LONG).show();
                processExitMainActivity();
                // finishAffinity closes this activity and the ones below it with the same
                // affinity. That can destroy MainActivity, which then runs its onExit cleanup.
                finishAffinity();
            }
            else if(this.keyRate.equals(RATE_YES)){

                RingtonePreferences appPreferences = RingtonePreferences.getInstance();
                appPreferences.putBoolean(RingtonePreferences.ReferenceKey.KEY_SAVE_DONT_SHOW_AGAIN,true);

                Toast.makeText(activity,R.string.thanks_for_use,Toast.LENGTH_LONG).show();
                AppRater.openById(activity, activity.getPackageName());
                ((MainApplication) activity.getApplication()).recordEvent("ClickRateApp","ClickRateApp", "1");
                processExitMainActivity();
                finishAffinity();
            }
            else if(this.keyRate.equals(RATE_NO)){
                showFeedBack();
                RingtonePreferences appPreferences = RingtonePreferences.getInstance();
                appPreferences.putBoolean(RingtonePreferences.ReferenceKey.KEY_SAVE_DONT_SHOW_AGAIN,true);

            }
            else if(this.keyRate.equals(RATE_SEND)){
                String feedbackTxt =  feedback.getText().toString();
                // Skips the network call for empty or whitespace-only text. The thanks toast and
                // the exit still happen.
                if ( !TextUtils.isEmpty(feedbackTxt) && feedbackTxt.trim().length() > 0 ){
                    new SendFeedbackTask().execute(feedbackTxt);
                }

                Toast.makeText(activity, R.string.thanks_for_use, Toast.LENGTH_LONG).show();
                processExitMainActivity();
                finishAffinity();
            }
            else if(this.keyRate.equals(RATE_CANCEL))
            {
                Toast.makeText(activity,R.string.thanks_for_use,Toast.LENGTH_LONG).show();
                processExitMainActivity();
                finishAffinity();
            }
        }
    }


    private void processExitMainActivity(){
        // MainActivity.onDestroy reads this flag to decide whether to run its full cleanup.
        MainActivity.onExit = true;
    }


    @Override
    protected void onDestroy() {
        // Re-enables MainActivity's back-press exit flow whenever this dialog closes, whichever
        // way it closes.
        MainActivity.setIsShowRater(true);
        super.onDestroy();
    }

    private static class SendFeedbackTask extends AsyncTask<String,Void,Void>{

        @Override
        protected Void doInBackground(String... params) {
            // Runs off the main thread. Only the first argument is sent, and nothing is returned.
            HttpGetService.sendFeedback(params[0]);
            return null;
        }
    }
}
