/*
 * Shows one selectable avatar image with a name label and a selection indicator, and keeps every
 * attached instance in step. A click sends a local TOGGLE_AVATAR_SELECTION broadcast that carries
 * this view, then tells the listener. Each attached view receives that broadcast, the sender
 * included. A view shows its indicator when the sender matches it by profile id or avatar name,
 * and hides it and shrinks the button otherwise. Receivers are registered on attach and
 * unregistered on detach, so only views in a window react. Clicks do nothing at all until a
 * listener has been set.
 */
package br.com.alsavel.gloobplay.support.ui.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import br.com.alsavel.gloobplay.GloobApplication;
import br.com.alsavel.gloobplay.R;
import br.com.alsavel.gloobplay.network.managers.BroadcastManager;
import br.com.alsavel.gloobplay.network.receivers.Command;
import br.com.alsavel.gloobplay.network.receivers.DataBroadcastReceiver;
import br.com.alsavel.gloobplay.support.Finder;
import br.com.alsavel.gloobplay.support.ImageUtils;

@SuppressLint("ParcelCreator")
public class SelectAvatarView extends RelativeLayout implements Parcelable {
	private ImageButton mAvatarImageButton;
	private ImageView mAvatarIndicatorImageView;
	private GloobTextView mAvatarName;
	private String mAvatar;

	/**
	 * mSelf lets the anonymous listener and receiver pass this view as the broadcast data and as
	 * the listener argument.
	 */
	private SelectAvatarView mSelf;
	private String mProfileId;
	/**
	 * This must be set before init, because it chooses the layout and also decides how setSelected
	 * hides the indicator.
	 */
	private boolean isHorizontal;

	private OnSelectAvatarListener onSelectAvatarListener;
	private BroadcastManager mBroadcastManager = new BroadcastManager();
	
	/**
	 * This constructor and the attribute-based ones never call init, so the child views stay
	 * null.
	 */
	public SelectAvatarView(Context context) {
		super(context);
	}
	
	public SelectAvatarView(Context context, String avatar) {
		super(context);
		mAvatar = avatar;
		mSelf = this;
		init(context);
	}

	public SelectAvatarView(Context context, String avatar, boolean isHorizontal) {
		super(context);
		mAvatar = avatar;
		mSelf = this;
		this.isHorizontal = isHorizontal;
		init(context);
	}
	
	public SelectAvatarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSelf = this;
	}

	public SelectAvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mSelf = this;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public SelectAvatarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		mSelf = this;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// Registration is tied to the window, so a view that is created but never attached never
		// gets selection broadcasts.
		mBroadcastManager.registerLocalBroadcastReceiver(toggleSelectionReceiver, BroadcastManager.Action.TOGGLE_AVATAR_SELECTION);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		mBroadcastManager.unregisterLocalBroadcastReceiver(toggleSelectionReceiver);
	}

	private void init(Context context) {
		int layoutId = R.layout.select_avatar;
		if (isHorizontal){
			layoutId = R.layout.select_avatar_horizontal;
		}

		inflate(context, layoutId, this);
		mAvatarImageButton = Finder.findViewById(this, R.id.select_avatar_image);
		mAvatarIndicatorImageView = Finder.findViewById(this, R.id.select_avatar_selection_icon);
		mAvatarName = Finder.findViewById(this, R.id.select_avatar_name);

		// The drawable name is built from the avatar key, so avatar "3" looks up "avatar_3".
		// getIdentifier returns 0 when no such drawable exists.
		String imageName = String.format("avatar_%s", mAvatar);
		int id = GloobApplication.application().getResources().getIdentifier(imageName, "drawable", GloobApplication.application().getPackageName());
		
		float changeAvatarWidth = getContext().getResources().getDimension(R.dimen.change_avatar_width);
		float changeAvatarHeight = getContext().getResources().getDimension(R.dimen.change_avatar_height);
		
		// getDimension returns pixels, and dividing by density turns them back into dp before they
		// go to ImageUtils.loadImage. For example, 120 px at density 2.0 gives 60.
		float avatarWidth = changeAvatarWidth / getContext().getResources().getDisplayMetrics().density;
		float avatarHeight = changeAvatarHeight / getContext().getResources().getDisplayMetrics().density;
		
		Drawable drawable = new BitmapDrawable(getContext().getResources(), ImageUtils.loadImage(getContext(), id, avatarWidth, avatarHeight));
		// setBackground exists only from API 16, so older devices use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			mAvatarImageButton.setBackground(drawable);
		}
		else
		{
			mAvatarImageButton.setBackgroundDrawable(drawable);
		}
		// The button and the whole view share one listener, so a tap on either one selects the
		// avatar.
		mAvatarImageButton.setOnClickListener(selectClickListener);
		
		setClickable(true);
		setOnClickListener(selectClickListener);
	}
	
	/**
	 * Needs a constructor that ran init, because mAvatarName is null otherwise.
	 */
	public void setName(String name) {
		mAvatarName.setText(name);
		mAvatarName.setVisibility(View.VISIBLE);
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		
		// The vertical layout removes the hidden indicator with GONE. The horizontal layout uses
		// INVISIBLE, so the indicator keeps its space.
		int visibility = selected ? View.VISIBLE : View.GONE;
		
		if (isHorizontal){
			visibility = selected ? View.VISIBLE : View.INVISIBLE;	
		}
		
		mAvatarIndicatorImageView.setVisibility(visibility);
		mAvatarIndicatorImageView.bringToFront();

		// Only selecting restores full scale. The shrink to 0.8 happens in the broadcast receiver.
		if (selected)
		{
			mAvatarImageButton.setScaleX(1);
			mAvatarImageButton.setScaleY(1);
		}
	}
	
	public OnSelectAvatarListener getOnSelectAvatarListener() {
		return onSelectAvatarListener;
	}

	public void setOnSelectAvatarListener(OnSelectAvatarListener onSelectAvatarListener) {
		this.onSelectAvatarListener = onSelectAvatarListener;
	}

	public String getmProfileId() {
		return mProfileId;
	}

	public void setmProfileId(String mProfileId) {
		this.mProfileId = mProfileId;
	}
	
	public String getAvatar() {
		return mAvatar;
	}
	
	private final OnClickListener selectClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Without a listener, no broadcast is sent either, so the other views keep their
			// state.
			if (onSelectAvatarListener != null)
			{
				// The broadcast goes out before the listener is told, so the other views are
				// updated first.
				mBroadcastManager.sendLocalBroadcast(BroadcastManager.Action.TOGGLE_AVATAR_SELECTION, mSelf);
				onSelectAvatarListener.onSelect(mSelf);
			}
		}
	};
	
	private final BroadcastReceiver toggleSelectionReceiver  = DataBroadcastReceiver.newDataBroadcastReceiver(new Command<SelectAvatarView>() {
		@Override
		public void execute(Context context, SelectAvatarView data) {
			
			// When both views have a profile id, only the ids are compared. Otherwise the avatar
			// names decide, and TextUtils.equals counts two nulls as equal. For example, ids "a"
			// and "b" with the same avatar do not match.
			boolean isTheSame = false;
			if(mProfileId != null && data.getmProfileId() != null)
			{
				isTheSame = mProfileId.equals(data.getmProfileId());
			} 
			else if (TextUtils.equals(mAvatar, data.getAvatar()))
			{
				isTheSame = true;
			}
			
			// The visibility checks skip the work when the indicator is already in the wanted
			// state.
			if (!isTheSame && mAvatarIndicatorImageView.getVisibility() != View.GONE)
			{
				mAvatarIndicatorImageView.setVisibility(View.GONE);
				
				mAvatarImageButton.setScaleX(0.8f);
				mAvatarImageButton.setScaleY(0.8f);
			}
			else if (isTheSame && mAvatarIndicatorImageView.getVisibility() == View.GONE)
			{
				mAvatarIndicatorImageView.setVisibility(View.VISIBLE);
				mAvatarIndicatorImageView.bringToFront();

				mAvatarImageButton.setScaleX(1f);
				mAvatarImageButton.setScaleY(1f);
			}
		}
	});
	
	public interface OnSelectAvatarListener {
		void onSelect(SelectAvatarView view);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mAvatar);
		dest.writeString(mProfileId);
	}
}
