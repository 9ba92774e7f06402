package com.dorrizo.petterapps.music;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * {@code GridLayoutManager} that adapts its span count to the width of the attached {@code RecyclerView}.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
	protected WeakReference<RecyclerView> recyclerViewRef;
	/**
	 * The base count, the last value passed to the constructor or setSpanCount. The computed count
	 * is applied through super.setSpanCount, so it does not replace the base.
	 */
	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	/**
	 * In landscape, this tries from the base count up to base plus 8 and keeps the count whose
	 * column width is closest to screen width divided by base. Example: width 1800, target 1200/3
	 * = 400 gives 3→200, 4→50, 5→40, 6→100, so it stops and returns 5.
	 */
	protected final int computeSpanCount(int defaultSpanCount) {
		RecyclerView rv = recyclerViewRef.get();
		if (rv == null) {
			return defaultSpanCount;
		}
		if (rv.getWidth() == 0) {
			// widths get defined after this call, have to wait for them to be defined before proceeding
			rv.getViewTreeObserver().addOnGlobalLayoutListener(new GridSpanListener(rv));
			return defaultSpanCount;
		}
		Context context = rv.getContext();
		if (DisplayUtils.isLandscape(context)) {
			int w = rv.getWidth();
			// defaultSpanCount must not be 0.
			int colWidth = DisplayUtils.getScreenWidth(context)/defaultSpanCount;
			int leastDiff = Integer.MAX_VALUE;
			int newSpanCount = defaultSpanCount;
			int prevDiff = Integer.MAX_VALUE;
			// try up to 8 extra columns, stop once the column width starts diverging again
			for (int i=0; i<=8; i++) {
				int span = defaultSpanCount + i;
				int r = w/span;
				int newDiff = Math.abs(r - colWidth);
				if (newDiff < leastDiff) {
					newSpanCount = span;
					leastDiff = newDiff;
				} else if (newDiff > prevDiff) {
					break;
				}
				prevDiff = newDiff;
			}
			return newSpanCount;
		} else {
			return defaultSpanCount;
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
		super.setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);
		// Cleared so computeSpanCount falls back to the given count while detached.
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	protected final class GridSpanListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public GridSpanListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			// The listener removes itself first so it runs once. The removal method was renamed in
			// API 16.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
		}
	}
}
