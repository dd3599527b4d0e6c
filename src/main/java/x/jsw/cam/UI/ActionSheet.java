package x.jsw.cam.UI;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Sheet of buttons rising from the bottom of the activity, with a cancel button under them.
 * The view is built in code and the fragment is added over the activity's content.
 * <p>
 * Index: the other buttons are counted from 0 in the order given to setOtherButtonTitles. For the
 * charge sheet the titles are (Video_Charger, Video_Charger_OK): the first is the question, the
 * second the confirming action, so the confirm button reports index 1, the case MainActivity
 * acts on; tapping the question reports 0, which it ignores.
 */
public class ActionSheet extends Fragment implements View.OnClickListener {

	private static final String ARG_CANCEL_BUTTON_TITLE = "cancel_button_title";
	private static final String ARG_OTHER_BUTTON_TITLES = "other_button_titles";
	private static final String ARG_CANCELABLE_ONTOUCHOUTSIDE = "cancelable_ontouchoutside";
	private static final int CANCEL_BUTTON_ID = 100;
	private static final int BG_VIEW_ID = 10;

	private ActionSheetListener mListener;
	private boolean mDismissed = false;
	private boolean isCancel = true;

	public interface ActionSheetListener {

		void onDismiss(ActionSheet actionSheet, boolean isCancel);

		void onOtherButtonClick(ActionSheet actionSheet, int index);
	}

	public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
		return new Builder(context, fragmentManager);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = getActivity();
		FrameLayout parent = new FrameLayout(context);
		parent.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		// Dimmed background; a tap on it closes the sheet when cancelable on touch outside.
		View bg = new View(context);
		bg.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		bg.setBackgroundColor(Color.argb(136, 0, 0, 0));
		bg.setId(BG_VIEW_ID);
		bg.setOnClickListener(this);

		LinearLayout panel = new LinearLayout(context);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.BOTTOM;
		panel.setLayoutParams(lp);
		panel.setOrientation(LinearLayout.VERTICAL);
		// Taps between the buttons stay on the sheet instead of reaching the background.
		panel.setClickable(true);
		int padding = DensityUtil.dip2px(context, 10);
		panel.setPadding(padding, padding, padding, padding);

		String[] titles = getArguments().getStringArray(ARG_OTHER_BUTTON_TITLES);
		if (titles != null) {
			for (int i = 0; i < titles.length; i++) {
				Button bt = createButton(context, titles[i], Color.rgb(0x1E, 0x82, 0xD2));
				bt.setId(CANCEL_BUTTON_ID + i + 1);
				bt.setOnClickListener(this);
				panel.addView(bt);
			}
		}
		Button cancel = createButton(context, getArguments().getString(ARG_CANCEL_BUTTON_TITLE),
				Color.rgb(0xE0, 0x40, 0x40));
		cancel.setId(CANCEL_BUTTON_ID);
		cancel.setOnClickListener(this);
		((LinearLayout.LayoutParams) cancel.getLayoutParams()).topMargin = padding;
		panel.addView(cancel);

		parent.addView(bg);
		parent.addView(panel);
		return parent;
	}

	private Button createButton(Context context, String title, int textColor) {
		Button bt = new Button(context);
		bt.setText(title);
		bt.setTextColor(textColor);
		bt.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = 1;
		bt.setLayoutParams(lp);
		return bt;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == BG_VIEW_ID && !getArguments().getBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE)) {
			return;
		}
		if (v.getId() != CANCEL_BUTTON_ID && v.getId() != BG_VIEW_ID) {
			if (mListener != null) {
				mListener.onOtherButtonClick(this, v.getId() - CANCEL_BUTTON_ID - 1);
			}
			isCancel = false;
		}
		dismiss();
	}

	/**
	 * Removes the sheet and reports isCancel: true unless one of the other buttons closed it.
	 */
	public void dismiss() {
		if (mDismissed) {
			return;
		}
		mDismissed = true;
		getFragmentManager().beginTransaction().remove(this).commit();
		if (mListener != null) {
			mListener.onDismiss(this, isCancel);
		}
	}

	public static class Builder {

		private Context mContext;
		private FragmentManager mFragmentManager;
		private String mCancelButtonTitle;
		private String[] mOtherButtonTitles;
		private boolean mCancelableOnTouchOutside;
		private ActionSheetListener mListener;

		public Builder(Context context, FragmentManager fragmentManager) {
			mContext = context;
			mFragmentManager = fragmentManager;
		}

		public Builder setCancelButtonTitle(int strId) {
			mCancelButtonTitle = mContext.getString(strId);
			return this;
		}

		public Builder setOtherButtonTitles(String... titles) {
			mOtherButtonTitles = titles;
			return this;
		}

		public Builder setCancelableOnTouchOutside(boolean cancelable) {
			mCancelableOnTouchOutside = cancelable;
			return this;
		}

		public Builder setListener(ActionSheetListener listener) {
			mListener = listener;
			return this;
		}

		/**
		 * Adds the sheet over the activity's content (android.R.id.content).
		 */
		public ActionSheet show() {
			Bundle bundle = new Bundle();
			bundle.putString(ARG_CANCEL_BUTTON_TITLE, mCancelButtonTitle);
			bundle.putStringArray(ARG_OTHER_BUTTON_TITLES, mOtherButtonTitles);
			bundle.putBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE, mCancelableOnTouchOutside);
			ActionSheet actionSheet = new ActionSheet();
			actionSheet.setArguments(bundle);
			actionSheet.mListener = mListener;
			mFragmentManager.beginTransaction().add(android.R.id.content, actionSheet, "actionSheet")
					.commit();
			return actionSheet;
		}
	}
}
