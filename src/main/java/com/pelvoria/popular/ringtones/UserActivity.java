/*
 * Profile screen that shows the user's avatar, the user's name and the counts of downloaded and
 * favourite ringtones, with a list fragment below. The name and the avatar URI are read from and
 * written to RingtonePreferences. Tapping the avatar opens an edit panel, where the edit avatar
 * launches an image picker. onActivityResult previews the picked image and keeps its URI in
 * urlAvatar, and the save button stores that URI and any non-empty name. Back closes the panel
 * first, and otherwise it returns to the main screen.
 */
package com.pelvoria.popular.ringtones;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvoria.popular.ringtones.common.Commons;
import com.pelvoria.popular.ringtones.fragment.UserFragment;
import com.pelvoria.popular.ringtones.reference.RingtonePreferences;

import java.io.IOException;

public class UserActivity extends BaseAdsActivity {
	
	/**
	 * Request code that onActivityResult matches to recognise the picker's result.
	 */
	private final int KEYAVATAR = 333;
	/**
	 * URI of a picked avatar that is not yet saved; it stays empty until a pick succeeds after
	 * create.
	 */
	private String urlAvatar  = "";
	private View containerEdit;
	private EditText nameEdit;
	private TextView nameUser;
	/**
	 * Tracks whether the edit panel is open, so that back closes the panel before leaving.
	 */
	private boolean isShowEdit = false;
	@Override
	protected void afterOnCreate(Bundle savedInstanceState) {

		getSupportActionBar().hide();
		setContentView(R.layout.activity_user);
		
		getSupportFragmentManager().beginTransaction().replace(R.id.list_user, new UserFragment()).commit();

		ImageView avatarImage = findViewById(R.id.avatar);
		getImageProfile(avatarImage);
		avatarImage.setOnClickListener(this);
		String nameOfUser = RingtonePreferences.getInstance().getString(
				RingtonePreferences.ReferenceKey.NAMEUSER,
				getString(R.string.your_name));
		nameUser = findViewById(R.id.name_user);
		nameUser.setText(nameOfUser);
		
		nameEdit = findViewById(R.id.name_edit);
		// The current name is shown as a hint, so an empty field means the name is kept.
		nameEdit.setHint(nameOfUser);

		ImageView avatarEdit = findViewById(R.id.imageAvatarEdit);
		getImageProfile(avatarEdit);
		avatarEdit.setOnClickListener(this);
		containerEdit = findViewById(R.id.container_edit);
		findViewById(R.id.saveAction).setOnClickListener(this);

		initViewFooter(R.id.icon_profile_action);
		urlAvatar = "";
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Footer navigation is handled by onClickChangeActivityView; a true result ends handling
		// here.
		if (onClickChangeActivityView(id)){
            return;
        }
		if (R.id.avatar == id) {
			containerEdit.setVisibility(View.VISIBLE);
			isShowEdit = true;
		} else if (R.id.imageAvatarEdit == id) {
			Intent intent;
			// On KitKat and later, the document picker is used with the persistable grant flag so
			// that onActivityResult can keep read access; older versions use GET_CONTENT.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
				intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
			} else {
				intent = new Intent(Intent.ACTION_GET_CONTENT);
			}
			intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setType("image/*");
			startActivityForResult(intent, KEYAVATAR);
		}else if (v.getId() == R.id.saveAction){
			containerEdit.setVisibility(View.GONE);
			isShowEdit = false;
			// The avatar is stored only when one was picked, and the main avatar view is then
			// redrawn from that URI.
			if(!TextUtils.isEmpty(urlAvatar)){
				RingtonePreferences.getInstance().putValue(RingtonePreferences.ReferenceKey.AVATARUSER,urlAvatar);
				ImageView avatarImage = findViewById(R.id.avatar);
				avatarImage.setImageBitmap(getBitmap(Uri.parse(urlAvatar)));
			}
			
			// An empty name field leaves the stored name as it is and shows a toast; a saved name
			// becomes the new hint and the field is cleared.
			if(!TextUtils.isEmpty(nameEdit.getText())){
				String nameEditString = nameEdit.getText().toString();
				RingtonePreferences.getInstance().putValue(RingtonePreferences.ReferenceKey.NAMEUSER, nameEditString);
				nameUser.setText(nameEditString);
				nameEdit.setHint(nameEditString);
				nameEdit.setText("");
			}else{
				Toast.makeText(this, "Don't Change Name", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		if (isShowEdit) {
			containerEdit.setVisibility(View.GONE);
			isShowEdit = false;
			// Closing the panel without saving redraws the edit preview from the stored avatar.
			ImageView avatar = findViewById(R.id.imageAvatarEdit);
			getImageProfile(avatar);
		} else {
			changeActivity(MainActivity.class, false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Counts are refreshed on each resume, so changes made on other screens show on return.
		TextView countDownload = findViewById(R.id.count_download_user);
		countDownload.setText(String.valueOf(Commons.dataDownloaded().size()));
		TextView countFavorites = findViewById(R.id.count_favorite_user);
		countFavorites.setText(String.valueOf(Commons
				.getRingtoneFavorite(this).size()));
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == KEYAVATAR && resultCode == Activity.RESULT_OK) {
			Uri uri = data.getData();
			// Several picked images come as clip data: the first one is taken.
			if (uri == null && data.getClipData() != null)
				uri = data.getClipData().getItemAt(0).getUri();
        	if (uri != null) {
        		// The grant is kept, so the saved avatar can be read again on later launches.
        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        			getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        		urlAvatar  =  uri.toString();
        		ImageView avatar = findViewById(R.id.imageAvatarEdit);
            	avatar.setImageBitmap(getBitmap(uri));
            }
		}
    }
	
	/**
	 * Falls back to the default drawable when no avatar is stored; decode exceptions are caught so
	 * the screen still opens.
	 */
	private void getImageProfile(ImageView iv) {
		String avatarString = RingtonePreferences.getInstance().getString(RingtonePreferences.ReferenceKey.AVATARUSER);
		if (avatarString.isEmpty()) {
			iv.setImageResource(R.drawable.avatar_user);
		} else {
			try {
				iv.setImageBitmap(getBitmap(Uri.parse(avatarString)));
			} catch (Exception e) {
				e.printStackTrace();

			}
		}
	}
	
	/**
	 * Returns null when reading the image fails with an IOException.
	 */
	private Bitmap getBitmap(Uri url) {
		Bitmap bitmap = null;
		try {
			bitmap = MediaStore.Images.Media.getBitmap(
					getContentResolver(), url);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
}
