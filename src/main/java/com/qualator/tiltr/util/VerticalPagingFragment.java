package com.qualator.tiltr.util;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.tiltology.R;

import com.qualator.tiltr.MainFeed;
import com.qualator.tiltr.Models.TiltrVideo;

import java.util.HashMap;
import java.util.Map;

/**
 * The feed's pager: one video of MainFeed.videos a page, paged vertically, inside a pull to
 * refresh view that reloads the feed.
 */
public class VerticalPagingFragment extends Fragment {

	/** The page that shows each video while it exists. */
	public static Map<TiltrVideo, View> views = new HashMap<TiltrVideo, View>();
	public static SwipeRefreshLayout swipeView;

	private VerticalViewPager mPager;
	private FeedPagerAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		swipeView = new SwipeRefreshLayout(getActivity());
		mPager = new VerticalViewPager(getActivity());
		mPager.setId(R.id.feed_pager);
		mAdapter = new FeedPagerAdapter();
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				MainFeed.visibleRow = position;
				playVisibleRow();
			}
		});
		swipeView.addView(mPager);
		swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				((MainFeed) getActivity()).loadFeed();
			}
		});
		return swipeView;
	}

	public FeedPagerAdapter getmAdapter() {
		return mAdapter;
	}

	public ViewPager getmPager() {
		return mPager;
	}

	/** Has the visible page's player set its video again, which caches its frames for tilt and drag. */
	public void playVisibleRow() {
		View page = MainFeed.visibleRow < MainFeed.videos.size() ? views.get(MainFeed.videos.get(MainFeed.visibleRow)) : null;
		if (page != null) {
			((TiltrPlayer) page.findViewById(R.id.watch_video_frame)).setVideo(MainFeed.videos.get(MainFeed.visibleRow));
		}
	}

	public void setRefreshing(boolean refreshing) {
		if (swipeView != null) {
			swipeView.setRefreshing(refreshing);
		}
	}

	public class FeedPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return MainFeed.videos.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			TiltrVideo video = MainFeed.videos.get(position);
			View page = LayoutInflater.from(getActivity()).inflate(R.layout.feed_page, container, false);
			((TextView) page.findViewById(R.id.feed_page_uploader)).setText(video.getUploader_name());
			((TextView) page.findViewById(R.id.feed_page_title)).setText(video.getShared_comments());
			container.addView(page);
			views.put(video, page);
			((TiltrPlayer) page.findViewById(R.id.watch_video_frame)).setVideo(video);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View page = (View) object;
			container.removeView(page);
			views.values().remove(page);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/** Every page is made again on a change, as a video can come in above the others. */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		/** Shows on the video's page that its frames are ready to tilt. */
		public void notifyReady(String idAzure) {
			for (Map.Entry<TiltrVideo, View> entry : views.entrySet()) {
				if (idAzure != null && idAzure.equalsIgnoreCase(entry.getKey().getId_azure())) {
					entry.getValue().findViewById(R.id.feed_page_ready).setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * A ViewPager turned on its side: pages are stacked vertically, and touches are read with x
	 * and y swapped.
	 */
	static class VerticalViewPager extends ViewPager {

		VerticalViewPager(Context context) {
			super(context);
			setOverScrollMode(OVER_SCROLL_NEVER);
			setPageTransformer(true, new PageTransformer() {
				@Override
				public void transformPage(View page, float position) {
					page.setTranslationX(page.getWidth() * -position);
					page.setTranslationY(position * page.getHeight());
				}
			});
		}

		private MotionEvent swapXY(MotionEvent ev) {
			float width = getWidth();
			float height = getHeight();
			ev.setLocation((ev.getY() / height) * width, (ev.getX() / width) * height);
			return ev;
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
			swapXY(ev);
			return intercepted;
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			return super.onTouchEvent(swapXY(ev));
		}

		/** Lets the refresh view pull only on the first page. */
		@Override
		public boolean canScrollVertically(int direction) {
			return canScrollHorizontally(direction);
		}
	}
}
