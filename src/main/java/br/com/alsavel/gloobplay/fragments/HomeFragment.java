/*
 * Builds the home screen from cached data: a vertical container gets three mosaic views filled
 * from cached games and videos, and on tablets a horizontal strip of programs is added that moves
 * one screenful at a time. The arrow buttons and horizontal swipes both page the strip through
 * goToNextItems and goToPreviousItems. These scroll by the count of fully visible items times
 * programItemWidth. The touch and scroll listeners share the downX and dragging fields. The scroll
 * listener raises dragging when the RecyclerView starts a drag, and the touch listener's ACTION_UP
 * then either pages the strip or treats the touch as a tap that opens ProgramActivity. Arrow
 * clicks, swipes and program taps are reported through TrackManager events.
 */
package br.com.alsavel.gloobplay.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import br.com.alsavel.gloobplay.R;
import br.com.alsavel.gloobplay.activities.DispatcherActivity;
import br.com.alsavel.gloobplay.activities.MainActivity;
import br.com.alsavel.gloobplay.activities.ProgramActivity;
import br.com.alsavel.gloobplay.adapters.ProgramAdapter;
import br.com.alsavel.gloobplay.models.Episode;
import br.com.alsavel.gloobplay.models.Game;
import br.com.alsavel.gloobplay.models.Program;
import br.com.alsavel.gloobplay.models.TrackManager;
import br.com.alsavel.gloobplay.support.Devices;
import br.com.alsavel.gloobplay.support.Finder;
import br.com.alsavel.gloobplay.support.SharedCache;
import br.com.alsavel.gloobplay.support.Urls;
import br.com.alsavel.gloobplay.support.ui.widget.MosaicView;
import br.com.alsavel.gloobplay.support.ui.widget.TwoDimensionScrollView;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends GloobFragment {
	
	//region Members
	private LinearLayout mContainer;
	private TwoDimensionScrollView mMainScroll;

	/**
	 * Cached programs, loaded only on tablets; feeds the strip and is searched by id when a
	 * program is tapped.
	 */
	private List<Program> matItens;
	/**
	 * Pixel width of each strip item, set in setupMatForTablet and reused as the paging step.
	 */
	private int programItemWidth;

	/**
	 * Program last tapped; characterEvent builds its label from it, so it must be assigned before
	 * that event is tracked.
	 */
	private Program mCurrentCharacter;

	/**
	 * Finger x positions at down and up; their difference gives the swipe direction.
	 */
	private float downX;
	private float upX;
	/**
	 * Raised by the scroll listener when a drag begins and cleared on ACTION_UP, so a release
	 * after a drag counts as a swipe and any other release counts as a tap.
	 */
	private boolean dragging = false;
	//endregion

	//region Events Variables
	private final TrackManager.ITrackableEvent characterEvent = new TrackManager.ITrackableEvent () {
		@Override
		public String getCategoryForTrack () {
			return "Clique - Personagem";
		}

		@Override
		public String getLabelForTrack (String... params) {
			// The label is "home|" followed by the slugified title of mCurrentCharacter.
			return String.format ("home|%s", Urls.slugify (mCurrentCharacter.getTitle ()));
		}
	};

	private final TrackManager.ITrackableEvent arrowEvent = new TrackManager.ITrackableEvent () {
		@Override
		public String getCategoryForTrack () {
			return "Clique - Seta";
		}

		@Override
		public String getLabelForTrack (String... params) {
			// The direction is the first extra parameter, or an empty string when the caller
			// passes none.
			String direction = "";
			if (params != null && params.length >= 1) direction = params[0];

			return Urls.slugify (direction);
		}
	};

	private final TrackManager.ITrackableEvent scrollEvent = new TrackManager.ITrackableEvent () {
		@Override
		public String getCategoryForTrack () {
			return "Scroll";
		}

		@Override
		public String getLabelForTrack (String... params) {
			// Same label rule as arrowEvent: the first parameter slugified, or an empty string.
			String direction = "";
			if (params != null && params.length >= 1) direction = params[0];

			return Urls.slugify (direction);
		}
	};
	//endregion

	public static HomeFragment newInstance() {
		HomeFragment fragment = new HomeFragment ();
		Bundle args = new Bundle ();
		fragment.setArguments (args);
		return fragment;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView ();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated (view, savedInstanceState);

		mContainer = Finder.findViewById (mView, R.id.fragment_home_mosaic_container);
		mMainScroll = Finder.findViewById (mView, R.id.fragment_home_main_scroll);

		addMosaicThumbs ();

		if (Devices.isTablet ()) {
			// matItens is filled only in this branch, so on phones the strip is never set up and
			// matItens stays null.
			matItens = SharedCache.getInstance ().retrieveList (DispatcherActivity.CACHED_PROGRAMS_KEY, Program.class);
			if (Devices.isTablet ()) setupMatForTablet ();
		}
	}

	@Override
	public void onResume() {
		super.onResume ();
	}

	@Override
	public void onStop() {
		super.onStop ();
	}

	@Override
	public void onPause() {
		super.onPause ();
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.fragment_home;
	}

	private void addMosaicThumbs() {
		List<Game> allGames = SharedCache.getInstance ().retrieveList (DispatcherActivity.CACHED_GAMES_KEY, Game.class);
		List<Episode> allVideos = SharedCache.getInstance ().retrieveList (DispatcherActivity.CACHED_MOSAIC_KEY, Episode.class);

		//Each mosaic holds 6 videos and 3 games
		for (int i = 0; i < 3; i++) {
			int startIndexVideo = i * 6;
			int endIndexVideo = (i + 1) * 6;
			// Clamping lets the last mosaics take fewer items. With 14 videos, mosaic 0 gets 0–6,
			// mosaic 1 gets 6–12 and mosaic 2 gets 12–14. With 5 videos, mosaic 1 has its end
			// clamped to 5 and its start pulled down to 5, so it gets an empty list.
			if (endIndexVideo > allVideos.size ()) endIndexVideo = allVideos.size ();
			if (startIndexVideo > endIndexVideo) startIndexVideo = endIndexVideo;

			int startIndexGame = i * 3;
			int endIndexGame = (i + 1) * 3;
			if (endIndexGame > allGames.size ()) endIndexGame = allGames.size ();
			if (startIndexGame > endIndexGame) startIndexGame = endIndexGame;

			// subList returns views backed by the cached lists, not copies.
			MosaicView mosaicView = new MosaicView (getActivity (), allGames.subList (startIndexGame, endIndexGame), allVideos.subList (startIndexVideo, endIndexVideo));
			mContainer.addView (mosaicView);
		}
	}

	private void setupMatForTablet() {
		RecyclerView mRecyclerView = Finder.findViewById (mView, R.id.fragment_home_mat_itens_holder);

		// The adapter gets its own copy, so it does not share the list object with matItens.
		List<Program> programList = new ArrayList<Program>(matItens);
		LinearLayoutManager mLayoutManager = new LinearLayoutManager (getActivity (), LinearLayoutManager.HORIZONTAL, false);
		mRecyclerView.setHasFixedSize (true);
		mRecyclerView.setLayoutManager (mLayoutManager);

		DisplayMetrics displayMetrics = new DisplayMetrics ();
		getActivity ().getWindowManager ().getDefaultDisplay ().getMetrics (displayMetrics);

		int width = displayMetrics.widthPixels;

		//Calculate how many programs can have on the screen
		double totalWidth = width * 0.8;	// 80%
		// getDimension returns pixels. Example: a 1280 px wide screen gives totalWidth 1024; with
		// a 200 px item dimension that fits 5 items.
		int itemsCount = (int) Math.floor (totalWidth / getActivity ().getResources ().getDimension (R.dimen.program_item_width));

		// Items are stretched so the whole count fills exactly 80% of the width: 1024 / 5 gives
		// 204 px per item.
		programItemWidth = (int) Math.floor (totalWidth / itemsCount);

		final ProgramAdapter adapter = new ProgramAdapter (getContext (), programList, programItemWidth);
		mRecyclerView.setAdapter (adapter);

		//Config action to the character navigation buttons
		ImageButton navigationButton = Finder.findViewById (mView, R.id.mat_right_navigation_button);
		navigationButton.setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick (View view) {
				// A short fade-in from half opacity serves as press feedback.
				AlphaAnimation alphaAnimation = new AlphaAnimation (0.5f, 1.0f);
				alphaAnimation.setDuration (400);
				view.startAnimation (alphaAnimation);

				goToNextItems ();
				TrackManager.getInstance ().trackEvent (arrowEvent, "direita");
			}
		});

		navigationButton = Finder.findViewById (mView, R.id.mat_left_navigation_button);
		navigationButton.setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick (View view) {
				AlphaAnimation alphaAnimation = new AlphaAnimation (0.5f, 1.0f);
				alphaAnimation.setDuration (400);
				view.startAnimation (alphaAnimation);

				goToPreviousItems ();
				TrackManager.getInstance ().trackEvent (arrowEvent, "esquerda");
			}
		});

		mRecyclerView.setOnTouchListener(getOnTouchListener(mRecyclerView));
		mRecyclerView.addOnScrollListener(getOnScrollListener(mLayoutManager, adapter));
	}

	@NonNull
	private View.OnTouchListener getOnTouchListener(final RecyclerView recyclerView) {
		return new View.OnTouchListener () {
			@Override
			public boolean onTouch (View v, MotionEvent event) {
				switch (event.getAction ()) {
					case MotionEvent.ACTION_DOWN: {
						// Only the start position is stored here; the direction is decided on
						// release.
						downX = event.getX ();
						return true;
					}
					case MotionEvent.ACTION_UP: {
						upX = event.getX ();
						// A positive delta means the finger moved left, which pages forward. For
						// example, down at 500 and up at 300 gives 200, so goToNextItems runs.
						float deltaX = downX - upX;

						if (dragging) {
							dragging = false;

							// A drag that ends where it started (delta 0) pages nothing and falls
							// through to return false.
							if (deltaX < 0) {
								goToPreviousItems ();
								TrackManager.getInstance ().trackEvent (scrollEvent, "esquerda");
								return true;
							} else if (deltaX > 0) {
								goToNextItems ();
								TrackManager.getInstance ().trackEvent (scrollEvent, "direita");
								return true;
							}
						} else {
							// With no drag, the release is treated as a tap on whichever item lies
							// under the finger.
							View childView = recyclerView.findChildViewUnder (event.getX (), event.getY ());

							if (childView != null) {
								AlphaAnimation alphaAnimation = new AlphaAnimation (0.5f, 1.0f);
								alphaAnimation.setDuration (400);
								childView.startAnimation (alphaAnimation);

								// The child's tag is cast to int and compared against program ids;
								// the first match wins.
								int programId = (int) childView.getTag ();
								Program program = null;

								//Get selected program
								for (Program item : matItens) {
									if (item.getId () == programId) {
										program = item;
										break;
									}
								}

								if (program != null) {
									// Set before tracking so the characterEvent label names this
									// program.
									mCurrentCharacter = program;
									TrackManager.getInstance ().trackEvent (characterEvent);

									Intent progIntent = new Intent (getActivity (), ProgramActivity.class);
									progIntent.putExtra (ProgramActivity.PROGRAM_KEY, program);
									startActivity (progIntent);
								}

							}
						}

						return false;
					}
				}

				return false;
			}
		};
	}

	@NonNull
	private RecyclerView.OnScrollListener getOnScrollListener(final LinearLayoutManager mLayoutManager, final ProgramAdapter adapter) {
		return new RecyclerView.OnScrollListener () {

					@Override
					public void onScrollStateChanged (RecyclerView recyclerView, int newState) {
						super.onScrollStateChanged (recyclerView, newState);
						// Stopping the scroll on every state change cancels the RecyclerView's own
						// scrolling and fling, so the strip moves only by the paging calls.
						if (newState == RecyclerView.SCROLL_STATE_DRAGGING) dragging = true;
						recyclerView.stopScroll ();
					}

					@Override
					public void onScrolled (RecyclerView recyclerView, int dx, int dy) {
						super.onScrolled (recyclerView, dx, dy);

						ImageButton navigationButton = Finder.findViewById (mView, R.id.mat_left_navigation_button);

						// The left arrow hides when the first item is fully visible, and the right
						// arrow hides when the last one is.
						if (mLayoutManager.findFirstCompletelyVisibleItemPosition () == 0)	navigationButton.setVisibility (View.INVISIBLE);
						else navigationButton.setVisibility (View.VISIBLE);

						navigationButton = Finder.findViewById (mView, R.id.mat_right_navigation_button);
						if (mLayoutManager.findLastCompletelyVisibleItemPosition () == adapter.getItemCount () - 1) navigationButton.setVisibility (View.INVISIBLE);
						else navigationButton.setVisibility (View.VISIBLE);
					}
				};
	}

	private void notifyHomeClick() {
		// Only a MainActivity host is told about the interaction; other hosts are ignored.
		if (getActivity () instanceof MainActivity) ((MainActivity) getActivity ()).notifyHomeClick ();
	}

	private void goToPreviousItems() {
		notifyHomeClick ();

		RecyclerView mRecyclerView = Finder.findViewById (mView, R.id.fragment_home_mat_itens_holder);
		LinearLayoutManager mLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager ();
		int firstPosition = mLayoutManager.findFirstCompletelyVisibleItemPosition ();
		int lastPosition = mLayoutManager.findLastCompletelyVisibleItemPosition ();
		// Pages by one screenful. For example, with items 3 to 7 fully visible this gives 5 × 204
		// = 1020 px, scrolled to the left.
		int scrollSize = ((lastPosition - firstPosition) + 1) * programItemWidth;

		mRecyclerView.scrollBy (-scrollSize, 0);
	}

	private void goToNextItems() {
		notifyHomeClick ();

		RecyclerView mRecyclerView = Finder.findViewById (mView, R.id.fragment_home_mat_itens_holder);
		LinearLayoutManager mLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager ();
		int firstPosition = mLayoutManager.findFirstCompletelyVisibleItemPosition ();
		int lastPosition = mLayoutManager.findLastCompletelyVisibleItemPosition ();
		// The same screenful step as goToPreviousItems, scrolled to the right.
		int scrollSize = ((lastPosition - firstPosition) + 1) * programItemWidth;

		mRecyclerView.scrollBy (scrollSize, 0);
	}

	private double dipToPixels(Context context, float dipValue) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Converts density-independent pixels to pixels using the display density.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
	}
}
