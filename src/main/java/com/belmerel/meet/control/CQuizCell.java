/*
 * A RecyclerView view holder for one quiz row that switches between a plain view and an editing
 * view with delete and move-up/move-down controls. setup binds a DbQuiz, preferring the row stored
 * in the ActiveAndroid table under the same quizId. It then sets control visibility from the
 * editing flag and the row's position, and attaches one click listener to four views. getDbQuiz
 * hands back whichever object setup kept.
 */
package com.belmerel.meet.control;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.belmerel.meet.CUtil;
import com.belmerel.meet.R;
import com.belmerel.meet.db.DbQuiz;
import com.belmerel.meet.tool.CSingleClickListener;

import junit.framework.Assert;

public class CQuizCell extends RecyclerView.ViewHolder {
   public ViewGroup         delete_viewgroup;
   public ViewGroup         main_viewgroup;
   public TextView          text_textview;
   public View              tophairline_view;
   public View              bottomhairline_view;

   /**
    * Shown only when at least one of the up or down controls is visible; being private, it is set
    * only by setup.
    */
   private ViewGroup        move_viewgroup;
   public ViewGroup         moveup_viewgroup;
   public ViewGroup         movedown_viewgroup;

   // Transient fields.
   private DbQuiz            dbQuiz;

   private CQuizCell(View vw) {
		super(vw);
		delete_viewgroup	    = (ViewGroup)vw.findViewById(R.id.delete_viewgroup);
      main_viewgroup       = (ViewGroup)vw.findViewById(R.id.main_viewgroup);
      text_textview        = (TextView)vw.findViewById(R.id.text_textview);
      tophairline_view     = vw.findViewById(R.id.tophairline_view);
      bottomhairline_view  = vw.findViewById(R.id.bottomhairline_view);

      move_viewgroup       = (ViewGroup)vw.findViewById(R.id.move_viewgroup);
      moveup_viewgroup     = (ViewGroup)vw.findViewById(R.id.moveup_viewgroup);
      movedown_viewgroup   = (ViewGroup)vw.findViewById(R.id.movedown_viewgroup);
      text_textview.setTypeface(CUtil.getHelveticaThinFont(vw.getContext()));
	}

	public static CQuizCell newQuizCell(Context context, ViewGroup parent) {
      Assert.assertNotNull(context);

      View vw = LayoutInflater.from(context)
            .inflate(R.layout.quiz_cell, parent, false);

		CQuizCell cell = new CQuizCell(vw);
      return cell;
	}

   public void setup(DbQuiz dbQuiz, boolean isEditing, boolean isFirst, boolean isLast,
                     CSingleClickListener onClickListener) {
      Assert.assertNotNull(dbQuiz);
      Assert.assertNotNull(onClickListener);

      // Look up the dbQuiz object.
      this.dbQuiz = new Select()
         .from(DbQuiz.class)
         .where("quizId = ?", dbQuiz.quizId)
         .executeSingle();
      // If no stored row has this quizId, the passed object is kept; otherwise the parameter is
      // replaced, so the text below comes from the stored row.
      if (this.dbQuiz == null) {
         this.dbQuiz = dbQuiz;
      }
      else {
         dbQuiz = this.dbQuiz;
      }

      // Setup appearance
      if (!isEditing) {
         delete_viewgroup.setVisibility(View.GONE);
         move_viewgroup.setVisibility(View.GONE);
      }
      else {
         delete_viewgroup.setVisibility(View.VISIBLE);

         // The first row cannot move up and the last cannot move down. A one-row list has both
         // flags true, so it hides both controls and therefore the move group below.
         moveup_viewgroup.setVisibility(isFirst  ? View.GONE : View.VISIBLE);
         movedown_viewgroup.setVisibility(isLast ? View.GONE : View.VISIBLE);
         if (moveup_viewgroup.getVisibility() == View.VISIBLE || movedown_viewgroup.getVisibility() == View.VISIBLE) {
            move_viewgroup.setVisibility(View.VISIBLE);
         }
         else {
            move_viewgroup.setVisibility(View.GONE);
         }
      }
      // Only the first row shows a top hairline; INVISIBLE rather than GONE keeps its space, so
      // the row's layout height is the same either way.
      tophairline_view.setVisibility(isFirst ? View.VISIBLE : View.INVISIBLE);
      text_textview.setText(dbQuiz.body);

      // Setup listener.
      delete_viewgroup.setOnClickListener(onClickListener);
      // The same listener is set on all four views on every bind, replacing any listener left from
      // the row this holder showed before.
      main_viewgroup.setOnClickListener(onClickListener);
      moveup_viewgroup.setOnClickListener(onClickListener);
      movedown_viewgroup.setOnClickListener(onClickListener);
   }

   // Accessors
   public DbQuiz getDbQuiz() {
      return dbQuiz;
   }
}
