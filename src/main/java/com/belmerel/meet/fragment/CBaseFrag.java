/*
 * Base fragment that logs every lifecycle callback shown here with the class and method name,
 * styles the navigation bar title and chosen bar buttons with custom typefaces, and gives
 * subclasses two hooks for local broadcast receivers. onCreate calls the register hook after the
 * superclass call, and onDestroy calls the unregister hook before it, so a subclass overriding
 * both has a receiver from creation to destruction. setup reads getView(), so it must run once the
 * view exists.
 */
package com.belmerel.meet.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belmerel.meet.CUtil;
import com.belmerel.meet.R;
import com.belmerel.meet.control.CButtonTextView;

public abstract class CBaseFrag extends Fragment {

    /**
     * Looked up by setup; stays null until then, or if the layout has no view with this id.
     */
    protected ViewGroup navbar_viewgroup;
    protected TextView navbartitle_textview;

    /**
     * Precondition: getView() is non-null, so call this from onViewCreated or later. A null array
     * styles only the title; ids that are missing or not CButtonTextView are skipped.
     */
    protected void setup(int[] barButtonIds) {
        View rootView = getView();

        navbar_viewgroup = (ViewGroup) rootView.findViewById(R.id.navbar_viewgroup);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

        }

        navbartitle_textview = (TextView) rootView.findViewById(R.id.navbartitle_textview);
        // The title view is optional in a layout, so a missing one is skipped rather than styled.
        if (navbartitle_textview != null) {
            Typeface helveticaMediumFont = CUtil.getHelveticaMediumFont(getActivity());
            navbartitle_textview.setTypeface(helveticaMediumFont);
        }

        if (barButtonIds != null) {
            for (int barButtonId : barButtonIds) {
                View barButton = getView().findViewById(barButtonId);
                // instanceof is already false for null, so views of any other type are ignored.
                if (barButton != null && barButton instanceof CButtonTextView) {
                    CButtonTextView buttonTextView = (CButtonTextView) barButton;
                    Typeface helveticaFont = CUtil.getHelveticaFont(getActivity());
                    buttonTextView.setTypeface(helveticaFont);
                }
            }
        }

    }

    /**
     * No-op by default; subclasses override it and call super.
     */
    protected void registerLocalBroadcastReceiver() {

    }

    protected void unregisterLocalBroadcastReceiver() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName());
        super.onCreate(savedInstanceState);

        this.registerLocalBroadcastReceiver();
    }

    @Override
    public void onStart() {
        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName());
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName());
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName());
        super.onResume();
    }

    @Override
    public void onPause() {
        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName());
        super.onPause();
    }

    @Override
    public void onStop() {
        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName());
        super.onStop();
    }

    @Override
    public void onDestroy() {
        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName());

        // Runs before super.onDestroy, mirroring onCreate, where registration follows
        // super.onCreate.
        this.unregisterLocalBroadcastReceiver();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The ternary avoids calling toString on a null Intent when no result data came back.
        CUtil.logDebug(CUtil.getClassName(this) + " " + CUtil.getMethodName() + " requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + (data != null ? data.toString() : "null"));
        super.onActivityResult(requestCode, resultCode, data);
    }

}
