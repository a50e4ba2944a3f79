/*
 * Shows a title-less confirmation screen whose message defaults to a permission-required string,
 * and turns a yes or no tap into an optional broadcast before finishing. Subclasses supply the
 * broadcast through getIntentBroadCast and may override getSourceTitleId to change the message.
 */
package com.pelvoria.popular.ringtones.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.pelvoria.popular.ringtones.R;

public abstract class DialogConfirm extends AppCompatActivity {
	private Button btnYes;
	private Button btnNo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Saved state is emptied before super.onCreate so nothing from a previous instance is
		// restored into the dialog.
		if(null != savedInstanceState) {
			savedInstanceState.clear();
		}
		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_permission_confirmation);
		TextView txtMsg = findViewById(R.id.txtMessageDialog);
		txtMsg.setText(getSourceTitleId());
		btnNo = findViewById(R.id.btn_no);
		btnNo.setOnClickListener(this.new OnBtnClickListener());
		btnYes = findViewById(R.id.btn_yes);
		btnYes.setOnClickListener(this.new OnBtnClickListener());
	}
	private class OnBtnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Any clicked view other than btn_yes counts as a refusal.
			DialogConfirm.this.processClickedBtn(v.getId() == R.id.btn_yes);
		}
	}
	protected void processClickedBtn(boolean isAccept) {
		Intent intentSend = getIntentBroadCast(isAccept);
		// A null intent from the subclass means no broadcast is sent; the screen still finishes
		// either way.
		if (intentSend != null) {
			getApplicationContext().sendBroadcast(intentSend);
		}
		finish();
	}
	abstract protected Intent getIntentBroadCast(boolean isAccept);
	protected int getSourceTitleId() {
		return R.string.permission_require;
	}
}
