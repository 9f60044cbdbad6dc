package br.com.alsavel.gloobplay.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the app's fragments: the view comes from getLayoutResourceId and is kept in mView for
 * subclasses to look views up in onViewCreated.
 */
public abstract class GloobFragment extends Fragment {

    protected View mView;

    protected abstract int getLayoutResourceId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(getLayoutResourceId(), container, false);
        return mView;
    }
}
