package br.com.alsavel.gloobplay.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import br.com.alsavel.gloobplay.network.managers.BroadcastManager;

/**
 * Base of the app's screens: the content view comes from getLayoutResourceId, so subclasses can
 * look their views up right after super.onCreate, and fragments are swapped in containers.
 */
public abstract class GloobActivity extends BaseActivity {

    protected View mContentView;
    protected BroadcastManager mBroadcastManager;

    protected abstract int getLayoutResourceId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBroadcastManager = new BroadcastManager();
        mContentView = getLayoutInflater().inflate(getLayoutResourceId(), null);
        setContentView(mContentView);
    }

    /**
     * Replaces whatever the container shows. commit() throws IllegalStateException once the
     * activity has saved its state.
     */
    protected void changeToFragment(int containerId, Fragment fragment, boolean addToBackstack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(containerId, fragment);
        if (addToBackstack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }
}
