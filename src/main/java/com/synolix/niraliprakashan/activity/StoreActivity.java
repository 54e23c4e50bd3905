/*
 * Hosts the store fragment in its container and, at launch, requests the storage permissions when
 * any one of them is not granted. The store's scroll callbacks hide or show the action bar.
 */
package com.synolix.niraliprakashan.activity;

import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.synolix.niraliprakashan.R;
import com.synolix.niraliprakashan.store.OtherStoreFragment;
import com.synolix.niraliprakashan.util.AppConstants;
import com.synolix.niraliprakashan.util.NetworkUtils;

/**
 * The launcher: shows the store and asks for the store permissions. Scrolling the store down
 * hides the action bar and scrolling up shows it.
 */
public class StoreActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);

        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.store_container, new OtherStoreFragment()).commit();
        }

        if (!NetworkUtils.hasPermissions(this, AppConstants.STORE_PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, AppConstants.STORE_PERMISSIONS, 1);
        }
    }

    public void onScrollDown() {
        getActionBar().hide();
    }

    public void onScrollUp() {
        getActionBar().show();
    }
}
