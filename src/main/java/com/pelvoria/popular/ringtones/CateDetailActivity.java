/*
 * Shows one category's list: afterOnCreate sets the layout, hides the action bar, wires the back
 * button to onBackPressed and titles the screen from KEY_CATEGORY_NAME in the launching intent's
 * extras. On a fresh start it adds ListCateDetailFragment to containerList, passing along the same
 * extras bundle.
 */
package com.pelvoria.popular.ringtones;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.pelvoria.popular.ringtones.fragment.ListCateDetailFragment;

public class CateDetailActivity extends BaseAdsActivity {

    public static final String KEY_CATEGORY_ID = "KEY_CATEGORY_ID";
    public static final String KEY_CATEGORY_NAME = "KEY_CATEGORY_NAME";

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_cate_detail);
        getSupportActionBar().hide();
        Bundle param = getIntent().getExtras();
        // The app name stays as the title only when the intent carries no extras at all.
        String categoryName = getString(R.string.app_name);
        if (param != null) {
            categoryName = param.getString(KEY_CATEGORY_NAME);
        }
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.categoryName)).setText(categoryName);
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState != null) {
            return;
        }
        Fragment fragment = new ListCateDetailFragment();
        // The fragment receives the activity's whole extras bundle, including both category keys,
        // or null when there are none.
        fragment.setArguments(param);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.containerList, fragment).commit();
    }
}
