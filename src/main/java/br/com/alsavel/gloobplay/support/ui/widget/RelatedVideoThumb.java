/*
 * Shows one episode as a thumbnail card with the program title, the episode title, an optional
 * season and episode label, and a status icon. Only the constructor that takes an Episode fills in
 * the texts and image, because it assigns mEpisode before init reads it. The attribute-based
 * constructors only inflate the layout. setDetails picks the icon later from the sign-in state and
 * a blocked flag. Click listeners and tags set on the card are also given to the inner image, so a
 * tap on either one behaves the same.
 */
package br.com.alsavel.gloobplay.support.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import br.com.alsavel.gloobplay.R;
import br.com.alsavel.gloobplay.models.Episode;
import br.com.alsavel.gloobplay.models.Session;
import br.com.alsavel.gloobplay.support.Finder;

public class RelatedVideoThumb extends LinearLayout {
	private ThumbNetworkImageView mImage;
	private GloobTextView mProgramName;
	private GloobTextView mEpisodeName;
	private GloobTextView mSeasonInfo;
	private Episode mEpisode;
	private ImageView mImageFreeVideo;

	public RelatedVideoThumb(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public RelatedVideoThumb(Context context, Episode episode) {
		super(context);
		// This must come before init, since init reads mEpisode to fill the labels.
		mEpisode = episode;
		init(context);
	}

	public RelatedVideoThumb(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public RelatedVideoThumb(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}
	
	private void init(Context context) {
		// The layout is inflated into this view itself, so the lookups below search its own new
		// children.
		inflate(context, R.layout.related_video_thumb, this);
		mImage = Finder.findViewById(this, R.id.related_video_thumb);
		mProgramName = Finder.findViewById(this, R.id.related_video_program);
		mEpisodeName = Finder.findViewById(this, R.id.related_video_episode);
		mSeasonInfo = Finder.findViewById(this, R.id.related_video_season);
		mImageFreeVideo = Finder.findViewById(this, R.id.related_video_img_episode_details);
		
		if (mEpisode != null)
		{
			mProgramName.setText(mEpisode.getProgram().getTitle());
			mEpisodeName.setText(mEpisode.getTitle());
			
			// Boolean.TRUE.equals treats a null linear flag as false, which clears the label
			// instead of throwing.
			if (Boolean.TRUE.equals(mEpisode.getProgram().getLinear()))
			{
				// A missing season prints as -1. For example, season 2, episode 5 gives "TEMP.2
				// EP.5".
				mSeasonInfo.setText(String.format("TEMP.%d EP.%d", mEpisode.getSeason() == null ? -1 : mEpisode.getSeason().getNumber(), mEpisode.getNumber()));	
			}
			else
			{
				mSeasonInfo.setText("");
			}
			
			mImage.setEpisode(mEpisode, ThumbNetworkImageView.DetailsVisibility.INVISIBLE);
		}
	}

	/**
	 * A signed-in user always gets the play icon, whatever isBlocked says. Otherwise isBlocked
	 * chooses between the open and closed icons. Alpha is reset to 1 only in the signed-out
	 * branches.
	 */
	public void setDetails(boolean isBlocked) {
		if(Session.isSignedIn())
		{
			mImageFreeVideo.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_play, null));
		}
		else
		{
			if(!isBlocked) {
				mImageFreeVideo.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ico_aberto, null));
				mImageFreeVideo.setAlpha(1f);

			} else {
				mImageFreeVideo.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ico_fechado, null));
				mImageFreeVideo.setAlpha(1f);
			}
		}
	}

	@Override
	public void setOnClickListener(View.OnClickListener l) {
		super.setOnClickListener(l);
		// mImage stays null until init has run, so a call made before then only reaches this view.
		if(mImage != null) {
			mImage.setOnClickListener(l);
		}
	}

	@Override
	public void setTag(Object tag) {
		super.setTag(tag);
		
		if(mImage != null) {
			mImage.setTag(tag);
		}
	}
}
