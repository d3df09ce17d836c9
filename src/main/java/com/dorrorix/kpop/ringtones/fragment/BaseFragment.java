package com.dorrorix.kpop.ringtones.fragment;

import android.support.v4.app.Fragment;

import com.dorrorix.kpop.ringtones.MainActivity;
import com.dorrorix.kpop.ringtones.MainApplication;

/**
 * Base for the pages of MainActivity.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Null while the fragment is not attached.
     */
    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    public MainApplication getMainApplication() {
        return MainApplication.getInstance();
    }
}
