/*
 * Lets the user pick the app language from six rows (Arabic code "ar" through Korean "ko"), each
 * row showing a check mark when it is the selection. Two values drive the screen: currentLang, the
 * language in effect when the screen opened, and selectedLang, the row the user last tapped. Each
 * tap updates selectedLang, redraws the check marks and re-evaluates the confirm button.
 * Confirming saves selectedLang through LocalizationDelegate and relaunches CMainActivity in a
 * fresh task so every screen is rebuilt in the new language.
 */
package com.belmerel.meet.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.akexorcist.localizationactivity.LanguageSetting;
import com.akexorcist.localizationactivity.LocalizationDelegate;
import com.belmerel.meet.CUtil;
import com.belmerel.meet.R;
import com.belmerel.meet.tool.CSingleClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

public class CLangActivity extends CBaseActivity {

    /**
     * Binds one language code to its row views; tapping the row makes that code the selection. It
     * must be constructed after setContentView, because the constructor looks the row views up in
     * the activity's layout.
     */
    private class Cell extends CSingleClickListener {

        final WeakReference<CLangActivity> weakActivity = new WeakReference<>(CLangActivity.this);

        String langCode;
        ViewGroup lang_viewgroup;
        TextView lang_textview;
        ViewGroup langcheck_viewgroup;

        Cell(String langCode, int lang_viewgroup, int lang_textview, int langcheck_viewgroup) {
            Assert.assertNotNull(langCode);
            CLangActivity label = this.weakActivity.get();
            this.langCode = langCode;
            this.lang_viewgroup = (ViewGroup) label.findViewById(lang_viewgroup);
            this.lang_textview = (TextView) label.findViewById(lang_textview);
            this.langcheck_viewgroup = (ViewGroup) label.findViewById(langcheck_viewgroup);
            this.lang_viewgroup.setOnClickListener(this);
        }

        @Override
        public void onSingleClick(View v) {
            CLangActivity label = this.weakActivity.get();
            // Tapping the row that is already selected does nothing, so the views are redrawn only
            // when the selection actually changes.
            if (!label.selectedLang.equals(this.langCode)) {
                label.selectedLang = this.langCode;
                label.updateCells();
                label.enableDisable();
            }
        }
    }

    /**
     * Slides the screen in when start is true and out when it is false; the instance override
     * below passes false for the exit animation.
     */
    public static void overridePendingTransition(Activity activity, boolean start) {
        Assert.assertNotNull(activity);

        if (start) {
            CUtil.slideInOverridePendingTransition(activity);
        }
        else {
            CUtil.slideOutOverridePendingTransition(activity);
        }
    }

    private TextView confirm_textview;

    private List<Cell> cells = new ArrayList<>();

    private String currentLang;

    /**
     * Confirm is enabled only when the selection differs from the language in effect, so
     * confirming never restarts the app into the same language.
     */
    private void enableDisable() {
        if (this.currentLang.equals(this.selectedLang)) {
            this.confirm_textview.setTextColor(ContextCompat.getColor(this, R.color.navbar_gray_text_color));
            this.confirm_textview.setEnabled(false);
        }
        else {
            this.confirm_textview.setTextColor(ContextCompat.getColor(this, R.color.global_tint_color));
            this.confirm_textview.setEnabled(true);
        }
    }

    private String selectedLang;

    /**
     * Shows the check mark only on the cell whose code equals selectedLang. INVISIBLE rather than
     * GONE keeps the mark's space, so rows do not shift. If the current language matches none of
     * the six codes, no row is checked.
     */
    private void updateCells() {
        for (Cell cell : this.cells) {
            cell.langcheck_viewgroup.setVisibility(cell.langCode.equals(this.selectedLang) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void didBack() {
        super.didBack();
        // The back sound plays after the base class has done its back handling.
        CUtil.playAudio(R.raw.meet_back);
    }

    @Override
    protected void overridePendingTransition() {
        super.overridePendingTransition();
        CLangActivity.overridePendingTransition(this, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        final WeakReference<CLangActivity> weakActivity = new WeakReference<>(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.lang_activity);

        setup(new int[] {R.id.navbarback_viewgroup}, false);

        this.confirm_textview = (TextView) findViewById(R.id.confirm_textview);

        // The cells must exist before updateCells runs below, since that method iterates this
        // list.
        this.cells.add(new Cell("ar", R.id.langar_viewgroup, R.id.langar_textview, R.id.langarcheck_viewgroup));
        this.cells.add(new Cell("en", R.id.langen_viewgroup, R.id.langen_textview, R.id.langencheck_viewgroup));
        this.cells.add(new Cell("id", R.id.langid_viewgroup, R.id.langid_textview, R.id.langidcheck_viewgroup));
        this.cells.add(new Cell("ja", R.id.langja_viewgroup, R.id.langja_textview, R.id.langjacheck_viewgroup));
        this.cells.add(new Cell("km", R.id.langkm_viewgroup, R.id.langkm_textview, R.id.langkmcheck_viewgroup));
        this.cells.add(new Cell("ko", R.id.langko_viewgroup, R.id.langko_textview, R.id.langkocheck_viewgroup));

        this.currentLang = LanguageSetting.getLanguage(this);
        // The selection starts equal to the language in effect, so confirm starts disabled. For
        // example, with current "en", tapping "ja" enables confirm and tapping "en" again disables
        // it.
        this.selectedLang = this.currentLang;
        this.updateCells();
        this.enableDisable();

        this.navbarback_viewgroup.setOnClickListener(new CSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                CLangActivity activity = weakActivity.get();
                activity.onBackPressed();
            }
        });

        this.confirm_textview.setOnClickListener(new CSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                CLangActivity activity = weakActivity.get();

                LocalizationDelegate localizationDelegate = new LocalizationDelegate(activity);
                localizationDelegate.setLanguage(activity.selectedLang);

                Intent intent = new Intent(activity, CMainActivity.class);
                // NEW_TASK together with CLEAR_TASK discards every activity in the task, so no
                // screen survives in the old language.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                activity.finish();
                CMainActivity.overridePendingTransition(activity, true);
            }
        });
    }
}
