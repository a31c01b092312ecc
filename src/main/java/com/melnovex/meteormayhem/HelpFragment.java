package com.melnovex.meteormayhem;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * The support-library twin of PrefsFragActivity.HelpFragmentHC, for screens that use the support
 * FragmentManager: shows an HTML asset in a dialog.
 */
public class HelpFragment extends DialogFragment {

    /**
     * The asset name goes in the arguments Bundle, so it survives recreation of the fragment.
     */
    public static HelpFragment newInstance(String assetName) {
        HelpFragment f = new HelpFragment();
        Bundle args = new Bundle();
        args.putString(PrefsFragActivity.HelpFragmentHC.KEY_FILE, assetName);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return PrefsFragActivity.HelpFragmentHC.createDialog(getActivity(), getArguments());
    }
}
