/*
 * Builds one row of a quiz result: the question text, a right-or-wrong mark and a yes/no badge for
 * the given answer. The static factory inflates the layout, binds and styles the child views and
 * fills them from the answer record. The constructors only serve the inflater and leave the child
 * fields null.
 */
package com.belmerel.meet.control;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmerel.meet.CUtil;
import com.belmerel.meet.R;
import com.belmerel.meet.db.DbMatchReqAnswer;

import junit.framework.Assert;

public class CProfileAnswerView extends RelativeLayout {
    private View result_view;
    private TextView body_textview;
    private ViewGroup answer_viewgroup;
    private TextView answer_textview;

    public CProfileAnswerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CProfileAnswerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CProfileAnswerView(Context context) {
        super(context);
    }

    public static CProfileAnswerView newProfileAnswerView(Context context, ViewGroup parentViewGroup, DbMatchReqAnswer dbMatchReqAnswer) {
        Assert.assertNotNull(context);
        Assert.assertNotNull(parentViewGroup);
        Assert.assertNotNull(dbMatchReqAnswer);

        // The layout root must be this class for the cast to hold. The parent supplies layout
        // parameters, but adding the view is left to the caller.
        CProfileAnswerView profileAnswerView = (CProfileAnswerView)LayoutInflater.from(context).inflate(R.layout.profile_answer_view, parentViewGroup, false);

        profileAnswerView.result_view = profileAnswerView.findViewById(R.id.result_view);
        profileAnswerView.body_textview = (TextView)profileAnswerView.findViewById(R.id.body_textview);
        profileAnswerView.answer_viewgroup = (ViewGroup)profileAnswerView.findViewById(R.id.answer_viewgroup);
        profileAnswerView.answer_textview = (TextView)profileAnswerView.findViewById(R.id.answer_textview);

        profileAnswerView.body_textview.setTypeface(CUtil.getHelveticaFont(context));
        profileAnswerView.answer_textview.setTypeface(CUtil.getHelveticaThinFont(context));

        // Answer 0 means "yes"
        profileAnswerView.result_view.setBackgroundResource((dbMatchReqAnswer.answer.equals(dbMatchReqAnswer.correctAnswer))? R.drawable.meet_quiz_result_o: R.drawable.meet_quiz_result_x);
        // The mark above uses the circle image only when answer equals correctAnswer by equals.
        // The badge, text colour and label all key on answer being 0, so any other value, not only
        // 1, gets the "no" styling.
        profileAnswerView.answer_viewgroup.setBackgroundResource((dbMatchReqAnswer.answer == 0)? R.drawable.meet_quiz_result_yes: R.drawable.meet_quiz_result_no);

        if (dbMatchReqAnswer.answer == 0) {
            profileAnswerView.answer_textview.setTextColor(ContextCompat.getColor(context, R.color.answer_yes_text_color));
            profileAnswerView.answer_textview.setText(context.getString(R.string.yes_uc));
        } else {
            profileAnswerView.answer_textview.setTextColor(ContextCompat.getColor(context, R.color.answer_no_text_color));
            profileAnswerView.answer_textview.setText(context.getString(R.string.no_uc));
        }

        // The question body is shown exactly as stored.
        profileAnswerView.body_textview.setText(dbMatchReqAnswer.body);

        return profileAnswerView;
    }
}
