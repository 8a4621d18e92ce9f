/*
 * Binds one quiz answer row in a RecyclerView list. newAnswerCell inflates the row layout, and the
 * private constructor caches its child views and tints the four profile corner views white. setup
 * then fills the row from a DbQuizAnswer and its DbQuiz: whether the answer matches the quiz's
 * correct answer, yes or no styling, the responder's name, online dot, relative time, profile
 * color, picture and blocked cover. The Glide target in target_profilepic_imageview is shared by
 * setup and didEndDisplayingCell, and both cancel it before the row is reused, so a pending
 * download for an earlier answer is dropped.
 */
package com.belmerel.meet.control;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.Target;
import com.belmerel.meet.CS3Mgr;
import com.belmerel.meet.CUtil;
import com.belmerel.meet.R;
import com.belmerel.meet.db.DbQuiz;
import com.belmerel.meet.db.DbQuizAnswer;
import com.belmerel.meet.tool.TTTTimeIntervalFormatter;

import java.util.Calendar;
import java.util.Date;

import junit.framework.Assert;

/**
 * 답 스트림 테이블뷰 셀
 */

public class CAnswerCell
        extends RecyclerView.ViewHolder {

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Data members

    public ViewGroup main_viewgroup;

    /**
     * Its background switches between the correct and wrong result drawables in setup.
     */
    private View result_view;
    private View profile_viewgroup;
    private ImageView profilepic_imageview;
    private View profilecover_view;
    private TextView name_textview;
    private View online_view;
    private TextView time_textview;
    private TextView answer_textview;
    private View tophairline_view;

    /**
     * Target returned by the current Glide picture request; null when no request has been started
     * since the last cancel.
     */
    private Target target_profilepic_imageview;

    /**
     * Last answer passed to setup; null until setup is first called, and returned as is by
     * getDbQuizAnswer.
     */
    private DbQuizAnswer dbQuizAnswer;

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Creator

    // 객체를 생성한다.
    private CAnswerCell(final View itemView) {
        super(itemView);

        this.main_viewgroup = (ViewGroup) itemView.findViewById(R.id.main_viewgroup);
        this.result_view = itemView.findViewById(R.id.result_view);
        this.profile_viewgroup = itemView.findViewById(R.id.profile_viewgroup);
        this.profilepic_imageview = (ImageView) itemView.findViewById(R.id.profilepic_imageview);
        this.profilecover_view = itemView.findViewById(R.id.profilecover_view);
        this.name_textview = (TextView) itemView.findViewById(R.id.name_textview);
        this.online_view = itemView.findViewById(R.id.online_view);
        this.time_textview = (TextView) itemView.findViewById(R.id.time_textview);
        this.answer_textview = (TextView) itemView.findViewById(R.id.answer_textview);
        this.tophairline_view = itemView.findViewById(R.id.tophairline_view);

        // Ids of four child views inside profile_viewgroup that CUtil.setViewBackgroundTint colors
        // white once, when the holder is built.
        int[] profilecolor_ids = new int[] {
                R.id.profiletopleft_view,
                R.id.profiletopright_view,
                R.id.profilebottomleft_view,
                R.id.profilebottomright_view
        };
        CUtil.setViewBackgroundTint(profile_viewgroup, profilecolor_ids, Color.WHITE);
    }

    // 객체를 생성한다.
    public static CAnswerCell newAnswerCell(final Context context, final ViewGroup viewgroup) {
        Assert.assertNotNull(context);

        // attachToRoot is false: the parent supplies layout params only, and the RecyclerView
        // attaches the row itself.
        View itemView = LayoutInflater.from(context).inflate(R.layout.answer_cell, viewgroup, false);

        CAnswerCell answerCell = new CAnswerCell(itemView);

        return answerCell;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Public methods

    // 셀을 설정한다.
    public void setup(Context context, DbQuizAnswer dbQuizAnswer, DbQuiz dbQuiz, final int rownum) {
        Assert.assertNotNull(context);
        Assert.assertNotNull(dbQuizAnswer);
        Assert.assertNotNull(dbQuiz);

        this.dbQuizAnswer = dbQuizAnswer;

        // Only the first row (rownum 0) shows the top hairline; INVISIBLE rather than GONE keeps
        // its space, so every row has the same height.
        this.tophairline_view.setVisibility(rownum == 0 ? View.VISIBLE : View.INVISIBLE);
        // Compared with equals, so the "o" drawable appears only when the answer equals
        // dbQuiz.correctAnswer, otherwise the "x" drawable.
        this.result_view.setBackgroundResource(dbQuizAnswer.answer.equals(dbQuiz.correctAnswer) ? R.drawable.meet_quiz_result_o : R.drawable.meet_quiz_result_x);

        // An answer of 0 is shown as yes and any other value as no; both branches set background,
        // text color and text, so a recycled row never keeps the previous answer's style.
        if (dbQuizAnswer.answer == 0) {
            this.answer_textview.setBackgroundResource(R.drawable.meet_quiz_result_yes);
            this.answer_textview.setTextColor(ContextCompat.getColor(context, R.color.answer_yes_text_color));
            this.answer_textview.setText(R.string.yes_uc);
        } else {
            this.answer_textview.setBackgroundResource(R.drawable.meet_quiz_result_no);
            this.answer_textview.setTextColor(ContextCompat.getColor(context, R.color.answer_no_text_color));
            this.answer_textview.setText(R.string.no_uc);
        }

        this.name_textview.setText(CUtil.getFullName(context, dbQuizAnswer.firstName, dbQuizAnswer.lastName));
        this.online_view.setVisibility(dbQuizAnswer.isOnline ? View.VISIBLE : View.GONE);

        { // 시간
            // The relative time is computed from the current clock each time setup runs and is not
            // refreshed until setup is called again.
            Date now = new Date();
            Date creationTime = CUtil.getDateFromTimestamp(dbQuizAnswer.creationTime);
            Calendar nowCalendar = CUtil.getCalendarFromDate(now);
            Calendar creationTimeCalendar = CUtil.getCalendarFromDate(creationTime);
            TTTTimeIntervalFormatter stringFormatter = new TTTTimeIntervalFormatter(context);
            // Arguments go in the order now, then creation time, both as Calendars built by CUtil.
            String str = stringFormatter.stringForTimeInterval(nowCalendar, creationTimeCalendar);
            this.time_textview.setText(str);
        }

        { // 프로필 색상
            int color = 0;
            // An empty value, as judged by CUtil.isEmptyString, falls back to the default profile
            // color; otherwise Color.parseColor reads strings such as "#RRGGBB" and throws
            // IllegalArgumentException on text it cannot parse.
            if (CUtil.isEmptyString(dbQuizAnswer.profileColor)) {
                color = ContextCompat.getColor(context, R.color.default_profile_color);
            } else {
                color = Color.parseColor(dbQuizAnswer.profileColor);
            }
            this.profile_viewgroup.setBackgroundColor(color);
        }

        this.tophairline_view.setVisibility(rownum == 0 ? View.VISIBLE : View.INVISIBLE);

        { // 프로필사진
            // Cancels the request left from the answer this holder showed before, so a late image
            // cannot land in the recycled row.
            if (target_profilepic_imageview != null) {
                Glide.clear(target_profilepic_imageview); // 일단 기존의 다운 태스크를 중단한다.
                target_profilepic_imageview = null;
            }
            // Blanks the picture so the previous image does not show while the new one loads, or
            // at all when there is no picture.
            profilepic_imageview.setImageDrawable(null);

            if (!CUtil.isEmptyString(dbQuizAnswer.profilePicS3)) {
                // CS3Mgr turns the stored picture key into a full URL; no request is made when the
                // key is empty.
                String fullProfilePicS3Url = CS3Mgr.getInstance().getCfUsrUri(dbQuizAnswer.profilePicS3);

                // SOURCE keeps the original downloaded data in the disk cache, and crossFade fades
                // the image in once it loads.
                DrawableRequestBuilder<String> requestBuilder = Glide.with(context)
                        .load(fullProfilePicS3Url)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .crossFade();

                // The returned target is kept so the next setup or didEndDisplayingCell can cancel
                // it.
                target_profilepic_imageview = requestBuilder.into(profilepic_imageview);
            }
        }
        { // 차단사용자 커버
            // Blocked users get a cover drawn over the picture; INVISIBLE keeps the cover's layout
            // space when it is hidden.
            profilecover_view.setVisibility(dbQuizAnswer.blocked ? ImageView.VISIBLE : ImageView.INVISIBLE);
        }
    }

    // 데이터를 가져온다.
    public DbQuizAnswer getDbQuizAnswer() {
        return this.dbQuizAnswer;
    }

    // 셀이 화면에서 벗어나는 경우 호출된다.
    public void didEndDisplayingCell() {
        // Same cancel-and-blank steps as setup; the list code must call this when the row scrolls
        // away, or the download keeps running.
        if (target_profilepic_imageview != null) {
            Glide.clear(target_profilepic_imageview); // 일단 기존의 다운 태스크를 중단한다.
            target_profilepic_imageview = null;
        }
        profilepic_imageview.setImageDrawable(null);

    }

}
