// Stand-in for the side-drawer view DragLayout: the first child is the menu, the second the content above it;
// a horizontal finger drag, or open()/close(), slides the content to the right (up to 65% of the width) to show
// the menu, reporting onDrag(percent) on every move and onOpen()/onClose() when it comes to rest open or closed.
// While open, a tap on the content closes it. Closed, the menu is hidden so it takes no taps.
package com.bluemor.reddotface.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class DragLayout extends FrameLayout {

	public interface DragListener {
		void onOpen();

		void onClose();

		void onDrag(float percent);
	}

	private static final float RANGE = 0.65f;

	private View menu, content;
	private DragListener dragListener;
	private int range;
	private int offset;
	private boolean opened;
	private boolean dragging;
	private int touchSlop;
	private float downX, downY;
	private int downOffset;

	public DragLayout(Context context) {
		this(context, null);
	}

	public DragLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DragLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setDragListener(DragListener dragListener) {
		this.dragListener = dragListener;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		menu = getChildAt(0);
		content = getChildAt(1);
		menu.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		range = (int) (w * RANGE);
		setOffset(opened ? range : 0);
	}

	public void open() {
		settle(true);
	}

	public void close() {
		settle(false);
	}

	private void settle(boolean open) {
		setOffset(open ? range : 0);
		if (open != opened) {
			opened = open;
			if (dragListener != null) {
				if (open) {
					dragListener.onOpen();
				} else {
					dragListener.onClose();
				}
			}
		}
	}

	private void setOffset(int newOffset) {
		newOffset = Math.max(0, Math.min(range, newOffset));
		if (content == null || newOffset == offset) {
			return;
		}
		offset = newOffset;
		content.setTranslationX(offset);
		menu.setVisibility(offset > 0 ? View.VISIBLE : View.INVISIBLE);
		if (dragListener != null && range > 0) {
			dragListener.onDrag((float) offset / range);
		}
	}

	private void down(MotionEvent ev) {
		downX = ev.getX();
		downY = ev.getY();
		downOffset = offset;
		dragging = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			down(ev);
			// open: the content only slides back, its own views take no taps
			return offset > 0 && downX >= offset;
		case MotionEvent.ACTION_MOVE:
			return startDrag(ev);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			down(ev);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (dragging || startDrag(ev)) {
				setOffset(downOffset + (int) (ev.getX() - downX));
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				settle(offset > range / 2);
			} else if (offset > 0 && downX >= offset) {
				close();
			}
			dragging = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				settle(offset > range / 2);
			}
			dragging = false;
			return true;
		}
		return false;
	}

	/** A move further sideways than up or down, past the touch slop, towards where the content can go. */
	private boolean startDrag(MotionEvent ev) {
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)
				&& (dx > 0 ? downOffset < range : downOffset > 0)) {
			dragging = true;
			downX = ev.getX();
			downOffset = offset;
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return dragging;
	}
}
