/*
 * Shows the current user's quizzes in a vertical list, loaded from the local database in ascending
 * idx order, and adds a trailing add cell while not editing and below CConfig.MAX_QUIZ_COUNT. The
 * Edit and Done buttons toggle isEditing, which rebinds every quiz cell with its editing controls
 * and hides the add cell. Deletes and moves are sent through CClient.callAPI; on success the local
 * rows are saved in a transaction, items is reloaded and the adapter is refreshed. onResume
 * reloads the list only when a setting flag asks for it or the brief's quiz modification time has
 * changed. Callbacks reach the activity through weak references and do nothing once it has been
 * collected.
 */
package com.belmerel.meet.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.belmerel.meet.CApp;
import com.belmerel.meet.CClient;
import com.belmerel.meet.CConfig;
import com.belmerel.meet.CData;
import com.belmerel.meet.CUtil;
import com.belmerel.meet.R;
import com.belmerel.meet.control.CAddQuizCell;
import com.belmerel.meet.control.CAlertView;
import com.belmerel.meet.control.CQuizCell;
import com.belmerel.meet.db.DbBrief;
import com.belmerel.meet.db.DbQuiz;
import com.belmerel.meet.db.DbSetting;
import com.belmerel.meet.tool.CSingleClickListener;
import com.belmerel.meet.xml.XmlQuizDelOk;
import com.belmerel.meet.xml.XmlQuizDelParam;
import com.belmerel.meet.xml.XmlQuizMoveOk;
import com.belmerel.meet.xml.XmlQuizMoveParam;

import java.lang.ref.WeakReference;
import java.util.List;

import junit.framework.Assert;

public class CQuizsActivity extends CBaseActivity {
	
	/**
	 * Picks the slide-in animation when fromLeftToRight is true and the slide-out one otherwise;
	 * this activity's own exit override calls it with false.
	 */
	public static void overridePendingTransition(final Activity activity, final boolean fromLeftToRight) {
		Assert.assertNotNull(activity);
		if (fromLeftToRight) {
			CUtil.slideInOverridePendingTransition(activity);
		}
		else {
			CUtil.slideOutOverridePendingTransition(activity);
		}
	}
	
	/**
	 * Positions 0 to items.size()-1 are quiz rows, and position items.size() is the add row when
	 * present. With 3 quizzes, a maximum of 5 and not editing, the count is 4 and position 3 is
	 * the add cell.
	 */
	class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		
		public ListAdapter() {
		}
		
		static final int VIEWTYPE_NONE = 0;
		static final int VIEWTYPE_ADD_QUIZ_CELL = 1;
		static final int VIEWTYPE_QUIZ_CELL = 2;
		
		/**
		 * A single add cell is cached and returned for every add row; moveItem sets it to null so
		 * the next layout pass builds a fresh one.
		 */
		CAddQuizCell addQuizCell;
		
		final WeakReference<CQuizsActivity> weakActivity = new WeakReference<CQuizsActivity>(CQuizsActivity.this);

		@Override
		public int getItemCount() {
			int count = 0;
			final CQuizsActivity activity = weakActivity.get();
			if (activity == null) {
				/* DO NOTHING */
			}
			else {
				if (activity.items != null) {
					count = activity.items.size();
					if (activity.isEditing) {
						/* DO NOTHING */
					}
					else if (CQuizsActivity.this.shouldShowAddButton()) {
						count++;
					}
				}
			}
			return count;
		}
		
		@Override
		public int getItemViewType(final int position) {
			int viewType = VIEWTYPE_NONE;
			final CQuizsActivity activity = weakActivity.get();
			if (activity == null) {
				/* DO NOTHING */
			}
			else {
				// Any position past the last quiz row is treated as the add cell.
				if ((activity.items != null) && (position < activity.items.size())) {
					viewType = VIEWTYPE_QUIZ_CELL;
				}
				else {
					viewType = VIEWTYPE_ADD_QUIZ_CELL;
				}
			}
			return viewType;
		}
		
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			RecyclerView.ViewHolder viewHolder = null;
			if (weakActivity.get() == null) {
				/* DO NOTHING */
			}
			else {
				Assert.assertNotNull(parent);
				final Context context = parent.getContext();
				Assert.assertNotNull(context);
				if (viewType == VIEWTYPE_NONE) {
					/* DO NOTHING */
				}
				else if (viewType == VIEWTYPE_ADD_QUIZ_CELL) {
					// The autoAddQuiz extra is removed as soon as it is seen. A later rebuild of
					// the add cell, for example after a move, therefore does not open the add
					// screen again.
					if (addQuizCell == null) {
						addQuizCell = CAddQuizCell.newAddQuizCell(context, parent);
						addQuizCell.main_viewgroup.setOnClickListener(new CSingleClickListener() {
							@Override
							public void onSingleClick(final View v) {
								weakActivity.get().addQuiz();
							}
						});
						final Intent intent = weakActivity.get().getIntent();
						Assert.assertNotNull(intent);
						if (intent.getBooleanExtra("autoAddQuiz", false)) {
							intent.removeExtra("autoAddQuiz");
							weakActivity.get().autoAddQuiz();
						}
					}
					viewHolder = addQuizCell;
				}
				else if (viewType == VIEWTYPE_QUIZ_CELL) {
					viewHolder = CQuizCell.newQuizCell(context, parent);
				}
			}
			return viewHolder;
		}
		
		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
			final CQuizsActivity activity = weakActivity.get();
			if (activity == null) {
				/* DO NOTHING */
			}
			else {
				final int viewType = getItemViewType(position);
				if (viewType == VIEWTYPE_NONE) {
					/* DO NOTHING */
				}
				else if (viewType == VIEWTYPE_ADD_QUIZ_CELL) {
					/* DO NOTHING */
				}
				else if (viewType == VIEWTYPE_QUIZ_CELL) {
					// The first and last flags depend on the current list size; with 3 quizzes,
					// position 0 is first and position 2 is last.
					final int numItems = activity.items.size();
					final DbQuiz dbQuiz = activity.items.get(position);
					final CQuizCell quizCell = (CQuizCell)holder;
					quizCell.setup(dbQuiz, activity.isEditing, (position == 0), (position == (numItems - 1)), new CSingleClickListener() {
						@Override
						public void onSingleClick(final View v) {
							weakActivity.get().onClickQuizCell(quizCell, v);
						}
					});
				}
			}
		}
		
	}
	
	/**
	 * Null until the first refresh in onResume. The list order follows idx ascending, so list
	 * index equals adapter position for quiz rows.
	 */
	private List<DbQuiz> items;
	private boolean isEditing;

	/**
	 * Replaces items with a new query result for the signed-in user, sorted by idx; it does not
	 * touch the adapter, so callers must notify it themselves.
	 */
	private void prepareItems() {
		items = (new Select().
			from(DbQuiz.class).
			where("hostUserId = ?", CClient.getInstance().getMyUserId()).
			orderBy("idx ASC").
			execute()
		);
	}
	
	/**
	 * A null list counts as having room; getItemCount still returns 0 in that case.
	 */
	private boolean shouldShowAddButton() {
		return ((items == null) || (items.size() < CConfig.MAX_QUIZ_COUNT));
	}
	
	/**
	 * With no quizzes both buttons are hidden; otherwise exactly one of Edit or Done shows,
	 * depending on isEditing.
	 */
	private void updateNavbarButtons() {
		if ((items == null) || (items.size() <= 0)) {
			edit_textview.setVisibility(View.GONE);
			done_textview.setVisibility(View.GONE);
		}
		else if (!isEditing) {
			edit_textview.setVisibility(View.VISIBLE);
			done_textview.setVisibility(View.GONE);
		}
		else {
			edit_textview.setVisibility(View.GONE);
			done_textview.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Used when the user tries to delete the only remaining quiz. Tapping outside or the dismiss
	 * button closes it, and the dismiss listener then leaves edit mode and refreshes the buttons
	 * and list.
	 */
	private void showAlertBeforeDeletion() {
		final WeakReference<CQuizsActivity> weakActivity = new WeakReference<CQuizsActivity>(CQuizsActivity.this);
		final CAlertView alertView = new CAlertView(CQuizsActivity.this, R.drawable.meet_btn_block, ContextCompat.getColor(CQuizsActivity.this, R.color.alertview_negative_color), 0xffffffff);
		final WeakReference<CAlertView> weakAlertView = new WeakReference<CAlertView>(alertView);
		alertView.setShouldDismissOnTapOutside(true);
		alertView.setTitle(getString(R.string.unable_to_delete_question), getString(R.string.need_more_than_one_question));
		alertView.addButton(getString(R.string.dismiss), new CSingleClickListener() {
			@Override
			public void onSingleClick(final View v) {
				if (weakActivity.get() == null) {
					/* DO NOTHING */
				}
				else if (weakAlertView.get() == null) {
					/* DO NOTHING */
				}
				else {
					weakAlertView.get().dismiss();
				}
			}
		});
		alertView.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface dialog) {
				if (weakActivity.get() == null) {
					/* DO NOTHING */
				}
				else {
					if (isEditing) {
						isEditing = false;
						updateNavbarButtons();
						list_recyclerview.getAdapter().notifyDataSetChanged();
					}
				}
			}
		});
		alertView.show();
	}
	
	/**
	 * Shown once the list is empty after a delete. It cannot be closed by tapping outside, and its
	 * button opens the add screen.
	 */
	private void showAlertAfterDeletion() {
		final WeakReference<CQuizsActivity> weakActivity = new WeakReference<CQuizsActivity>(CQuizsActivity.this);
		final CAlertView alertView = new CAlertView(CQuizsActivity.this, R.drawable.meet_alert_vital, ContextCompat.getColor(CQuizsActivity.this, R.color.alertview_negative_color), 0xffffffff);
		alertView.setShouldDismissOnTapOutside(false);
		alertView.setTitle(null, getString(R.string.set_up_quiz_vital));
		alertView.addButton(getString(R.string.add_quiz), new CSingleClickListener() {
			@Override
			public void onSingleClick(final View v) {
				if (weakActivity.get() == null) {
					/* DO NOTHING */
				}
				else {
					weakActivity.get().addQuiz();
				}
			}
		});
		alertView.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface dialog) {
				if (weakActivity.get() == null) {
					/* DO NOTHING */
				}
				else {
					if (isEditing) {
						isEditing = false;
						list_recyclerview.getAdapter().notifyDataSetChanged();
					}
				}
			}
		});
		alertView.show();	
	}

	/**
	 * The new quiz's index is the current count, so it goes at the end: with 3 quizzes the add
	 * screen receives quizIndex 3.
	 */
	private void addQuiz() {
		final int quizIndex = ((items == null) ? 0 : items.size());
		final Intent intent = new Intent(this, CAddQuizActivity.class);
		intent.putExtra("quizIndex", quizIndex);
		startActivity(intent);
        CAddQuizActivity.overridePendingTransition(this, true);
	}
	
	/**
	 * Acts only after the add cell exists. It posts addQuiz with a 500 ms delay on a Handler tied
	 * to the calling thread's looper, re-checking the weak reference when the delay ends.
	 */
	private void autoAddQuiz() {
		final ListAdapter listAdapter = (ListAdapter)list_recyclerview.getAdapter();
		if ((listAdapter == null) || (listAdapter.addQuizCell == null)) {
			/* DO NOTHING */
		}
		else {
			final WeakReference<CQuizsActivity> weakActivity = new WeakReference<CQuizsActivity>(CQuizsActivity.this);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (weakActivity.get() == null) {
						/* DO NOTHING */
					}
					else {
						weakActivity.get().addQuiz();
					}
				}
			}, 500);
		}
	}

	private void deleteItem(final DbQuiz dbQuiz) {
		Assert.assertNotNull(dbQuiz);
		Assert.assertNotNull(items);
		// With one quiz or fewer, no request is sent and the alert explains why instead.
		if (items.size() <= 1) {
			showAlertBeforeDeletion();
		}
		else {
			final WeakReference<CQuizsActivity> weakActivity = new WeakReference<CQuizsActivity>(CQuizsActivity.this);
			// The deleted quiz's idx is captured now because the renumbering loop in the success
			// callback needs it.
			final int deletedQuizIndex = dbQuiz.idx.intValue();
			final XmlQuizDelParam xmlQuizDelParam = new XmlQuizDelParam();
			xmlQuizDelParam.quizId = dbQuiz.quizId;
			CClient.getInstance().callAPI("quiz/del", xmlQuizDelParam, XmlQuizDelOk.class, new CClient.CallApiListener() {
				@Override
				public void onApiOk(final Object _xmlApiOk) {
					Assert.assertNotNull(_xmlApiOk);
					final CQuizsActivity activity = weakActivity.get();
					if (activity == null) {
						/* DO NOTHING */
					}
					else {
						final XmlQuizDelOk xmlApiOk = (XmlQuizDelOk)_xmlApiOk;
						// Quizzes after the deleted one are renumbered to close the gap. With idx
						// 0,1,2,3 and idx 1 deleted: idx 2 becomes 1 and the counter becomes 2,
						// then idx 3 becomes 2. The deleted row is still in the old list, but its
						// idx equals the counter, so it is skipped.
						int index = deletedQuizIndex;
						// The server result and the renumbered rows are committed together; if
						// anything throws, endTransaction runs without success and nothing is
						// kept.
						ActiveAndroid.beginTransaction();
						try {
							CData.getInstance().saveQuizDelOk(xmlApiOk);
							for (final DbQuiz dbQuiz : activity.items) {
								if (dbQuiz.idx.intValue() > index) {
									dbQuiz.idx = index++;
									dbQuiz.save();
								}
							}
							ActiveAndroid.setTransactionSuccessful();
						}
						finally {
							ActiveAndroid.endTransaction();
						}
						// Items are reloaded only after the commit, so the list reflects the saved
						// rows.
						activity.prepareItems();
						activity.list_recyclerview.getAdapter().notifyDataSetChanged();
						activity.updateNavbarButtons();
						if ((activity.items == null) || (activity.items.size() == 0)) {
							activity.showAlertAfterDeletion();
						}
						// The local broadcast tells any receiver registered under this action that
						// quiz data has changed.
						final Intent intent = new Intent("updateMarks");
						LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
					}
				}
			}, true, true);
		}
	}
	
	private void moveItem(final DbQuiz dbQuiz, final int newIndex) {
		Assert.assertNotNull(dbQuiz);
		Assert.assertNotNull(items);
		// The target must be an existing position; onClickQuizCell filters out moves past either
		// end before calling.
		Assert.assertTrue(newIndex >= 0);
		Assert.assertTrue(newIndex < items.size());
		final WeakReference<CQuizsActivity> weakActivity = new WeakReference<CQuizsActivity>(CQuizsActivity.this);
		final XmlQuizMoveParam xmlQuizMoveParam = new XmlQuizMoveParam();
		xmlQuizMoveParam.quizId = dbQuiz.quizId;
		xmlQuizMoveParam.newIndex = newIndex;
		CClient.getInstance().callAPI("quiz/move", xmlQuizMoveParam, XmlQuizMoveOk.class, new CClient.CallApiListener() {
			@Override
			public void onApiOk(final Object _xmlApiOk) {
				Assert.assertNotNull(_xmlApiOk);
				if (weakActivity.get() == null) {
					/* DO NOTHING */
				}
				else {
					final XmlQuizMoveOk xmlApiOk = (XmlQuizMoveOk)_xmlApiOk;
					ActiveAndroid.beginTransaction();
					try {
						// Unlike delete, no local renumbering happens here; the stored rows come
						// only from what saveQuizMoveOk writes.
						CData.getInstance().saveQuizMoveOk(xmlApiOk);
						ActiveAndroid.setTransactionSuccessful();
					}
					finally {
						ActiveAndroid.endTransaction();
					}
					final ListAdapter listAdapter = (ListAdapter)weakActivity.get().list_recyclerview.getAdapter();
					// Dropping the cached add cell makes the adapter build a new one on the next
					// pass.
					listAdapter.addQuizCell = null;
					weakActivity.get().prepareItems();
					listAdapter.notifyDataSetChanged();
				}
			}
		}, true, true);
	}

	private void onClickQuizCell(final CQuizCell quizCell, final View v) {
		Assert.assertNotNull(quizCell);
		final DbQuiz dbQuiz = quizCell.getDbQuiz();
		// The clicked view decides the action: the main area opens the detail screen, and the
		// other areas delete or move the quiz.
		if (v == quizCell.main_viewgroup) {
			final Intent intent = new Intent(CQuizsActivity.this, CQuizDetailActivity.class);
			intent.putExtra("quizId", dbQuiz.quizId);
			startActivity(intent);
			CQuizDetailActivity.overridePendingTransition(CQuizsActivity.this, true);
		}
		else if (v == quizCell.delete_viewgroup) {
			deleteItem(dbQuiz);
		}
		else if (v == quizCell.moveup_viewgroup) {
			Assert.assertTrue(isEditing);
			Assert.assertNotNull(items);
			// Moving the first quiz gives newIndex -1 and is ignored. A quiz not found gives
			// currIndex -1, newIndex -2, and is also ignored.
			final int currIndex = items.indexOf(dbQuiz);
			final int newIndex = currIndex - 1;
			if ((currIndex >= items.size()) || (newIndex < 0)) {
				/* DO NOTHING */
			}
			else {
				moveItem(dbQuiz, newIndex);
			}
		}
		else if (v == quizCell.movedown_viewgroup) {
			Assert.assertTrue(isEditing);
			Assert.assertNotNull(items);
			final int currIndex = items.indexOf(dbQuiz);
			final int newIndex = currIndex + 1;
			// Moving the last of 3 quizzes gives newIndex 3, which is not below the size, so
			// nothing is sent.
			if ((currIndex < 0) || (newIndex >= items.size())) {
				/* DO NOTHING */
			}
			else {
				moveItem(dbQuiz, newIndex);
			}
		}
	}
	
	private TextView edit_textview;
	private TextView done_textview;
	private RecyclerView list_recyclerview;
	
	@Override
	public void didBack() {
		super.didBack();
		CUtil.playAudio(R.raw.meet_back);
	}

	@Override
	protected void overridePendingTransition() {
		super.overridePendingTransition();
		overridePendingTransition(this, false);
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quizs_activity);
		setup(new int[] { R.id.navbarback_viewgroup, R.id.edit_textview, R.id.done_textview }, false);
		edit_textview = (TextView)findViewById(R.id.edit_textview);
		done_textview = (TextView)findViewById(R.id.done_textview);
		list_recyclerview = (RecyclerView)findViewById(R.id.list_recyclerview);
		final LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		list_recyclerview.setClipToPadding(false);
		list_recyclerview.setHasFixedSize(true);
		list_recyclerview.setLayoutManager(layoutManager);
		list_recyclerview.setAdapter(new ListAdapter());
		navbarback_viewgroup.setOnClickListener(onClickListener);
		edit_textview.setOnClickListener(onClickListener);
		done_textview.setOnClickListener(onClickListener);
	}
	
	/**
	 * Null until the first onResume, so the first resume always loads the list.
	 */
	private Double quizLocalModTime;
	
	@Override
	public void onResume() {
		super.onResume();
		final DbSetting dbSetting = CData.getInstance().getSetting();
		Assert.assertNotNull(dbSetting);
		final DbBrief dbBrief = CData.getInstance().getBrief();
		if (dbBrief == null) {
			CApp.handleDataInconsistency(this);
		}
		else {
			boolean shouldRefreshList = false;
			// The flag is cleared and saved before reloading, so each request causes one refresh
			// only.
			if (CUtil.safeBool(dbSetting.needsRefreshQuizsActivity)) {
				dbSetting.needsRefreshQuizsActivity = false;
				dbSetting.save();
				shouldRefreshList = true;
			}
			// The list is reloaded whenever the brief's quizModTime differs from the value seen at
			// the last load.
			if ((quizLocalModTime == null) || !quizLocalModTime.equals(dbBrief.quizModTime)) {
				quizLocalModTime = dbBrief.quizModTime;
				shouldRefreshList = true;
			}
			if (shouldRefreshList) {
				prepareItems();
				updateNavbarButtons();
				list_recyclerview.getAdapter().notifyDataSetChanged();
			}
			// A one-shot request to show the newest quiz: with 4 quizzes, position 3 is scrolled
			// into view, and the flag is cleared first.
			if (CUtil.safeBool(dbSetting.scrollToBottomQuizsActivity)) {
				dbSetting.scrollToBottomQuizsActivity = false;
				dbSetting.save();
				if ((items != null) && (items.size() > 0)) {
					final int position = items.size() - 1;
					list_recyclerview.scrollToPosition(position);
				}
			}
			// This flag is not cleared here; while it is set, every resume leaves this screen at
			// once.
			if (CUtil.safeBool(dbSetting.autoMoveToPremiumTab)) {
				onBackPressed();
			}
		}
	}
	
	/**
	 * One listener handles back, Edit and Done; Edit and Done change isEditing, which changes both
	 * the row count and how each quiz cell is bound, so the list is fully refreshed.
	 */
	private CSingleClickListener onClickListener = new CSingleClickListener() {
		final WeakReference<CQuizsActivity> weakActivity = new WeakReference<CQuizsActivity>(CQuizsActivity.this);
		@Override
		public void onSingleClick(final View v) {
			final CQuizsActivity activity = weakActivity.get();
			if (activity == null) {
				/* DO NOTHING */
			}
			else if (v == activity.navbarback_viewgroup) {
				onBackPressed();
			}
			else if (v == activity.edit_textview) {
				activity.isEditing = true;
				updateNavbarButtons();
				list_recyclerview.getAdapter().notifyDataSetChanged();
			}
			else if (v == activity.done_textview) {
				activity.isEditing = false;
				updateNavbarButtons();
				list_recyclerview.getAdapter().notifyDataSetChanged();
			}
		}
	};
}
