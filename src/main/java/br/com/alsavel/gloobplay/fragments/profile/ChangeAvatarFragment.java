/*
 * Lets the current profile pick an avatar and change its name, saving each change on
 * mCurrentProfile straight away and sending a CHANGE_AVATAR local broadcast. onViewCreated adds
 * one selectable view per entry in AvatarHelper.avatars and marks the one that matches the
 * profile. Picking another avatar updates the preview, tracks the change and saves it. The name
 * switches between a read-only text and an edit field through a pair of buttons. newInstance hands
 * back one cached instance until removeInstance clears it.
 */
package br.com.alsavel.gloobplay.fragments.profile;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import br.com.alsavel.gloobplay.R;
import br.com.alsavel.gloobplay.models.TrackManager;
import br.com.alsavel.gloobplay.network.managers.BroadcastManager;
import br.com.alsavel.gloobplay.support.AvatarHelper;
import br.com.alsavel.gloobplay.support.Devices;
import br.com.alsavel.gloobplay.support.Finder;
import br.com.alsavel.gloobplay.support.ProfileManager;
import br.com.alsavel.gloobplay.support.Urls;
import br.com.alsavel.gloobplay.support.ui.widget.GloobButton;
import br.com.alsavel.gloobplay.support.ui.widget.GloobTextView;
import br.com.alsavel.gloobplay.support.ui.widget.SelectAvatarView;

public class ChangeAvatarFragment extends BaseProfileFragment {
    /**
     * This single shared instance is kept across calls to newInstance; removeInstance must be
     * called to get a new one.
     */
    private static ChangeAvatarFragment fragment;
    private ImageView mCurrentAvatar;
    private LinearLayout mAvatarHolders;
    private EditText mProfileName;
    private String mSelectedAvatar;
    private GloobTextView mProfileNameText;
    private GloobButton avatarChangeButton;
    private GloobButton avatarChangeButtonSave;

    private final BroadcastManager broadcastManager = new BroadcastManager();

    public static ChangeAvatarFragment newInstance() {
        if (fragment != null) {
            return fragment;
        }
        fragment = new ChangeAvatarFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    public static void removeInstance() {
        fragment = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mCurrentProfile must already be set by the base class's onCreate, or this read fails.
        mSelectedAvatar = mCurrentProfile.getCurrentAvatar();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_change_avatar;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAvatarHolders = Finder.findViewById(mView, R.id.fragment_change_avatar_bt_avatar_holder);
        mCurrentAvatar = Finder.findViewById(mView, R.id.fragment_change_avatar_current_avatar);
        mProfileName = Finder.findViewById(mView, R.id.fragment_change_avatar_profile_name);
        mProfileNameText = Finder.findViewById(mView, R.id.fragment_change_avatar_profile_name_text);
        avatarChangeButtonSave = Finder.findViewById(mView, R.id.fragment_change_avatar_bt_change_save);
        avatarChangeButton = Finder.findViewById(mView, R.id.fragment_change_avatar_bt_change);

        avatarChangeButtonSave.setOnClickListener(changeSaveOnClickListener);
        avatarChangeButton.setOnClickListener(changeOnClickListener);

        SelectAvatarView selected = null;
        for (String avatar : AvatarHelper.avatars) {
            SelectAvatarView selectAvatarView = new SelectAvatarView(mActivity, avatar, true);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            // Only tablets get left and bottom spacing between avatar options; on phones the
            // options sit with no margins.
            if (Devices.isTablet()) {
                int margin = getActivity().getResources().getDimensionPixelSize(R.dimen.default_padding);
                params.leftMargin = margin;
                params.bottomMargin = margin;
            }
            selectAvatarView.setLayoutParams(params);

            // The match uses equals on the profile's avatar, so exactly the entry with the same
            // string starts selected and becomes the focus target.
            if (mCurrentProfile.getCurrentAvatar().equals(avatar)) {
                selectAvatarView.setSelected(true);
                selected = selectAvatarView;
            }

            mAvatarHolders.addView(selectAvatarView);
            selectAvatarView.setOnSelectAvatarListener(onSelectAvatarListener);
        }

        if (selected != null) {
            // The holder's parent is asked to give focus to the current avatar's view, so the
            // screen starts on it.
            mAvatarHolders.getParent().requestChildFocus(selected, selected);
        }

        // The selection is set again here from the profile, because onResume draws the preview
        // from mSelectedAvatar.
        mSelectedAvatar = mCurrentProfile.getCurrentAvatar();
    }

    private final SelectAvatarView.OnSelectAvatarListener onSelectAvatarListener = new SelectAvatarView.OnSelectAvatarListener() {
        @Override
        public void onSelect(SelectAvatarView view) {
            mSelectedAvatar = view.getAvatar();
            // The preview is set before the null check, so getImageForAvatar may receive null.
            mCurrentAvatar.setImageResource(AvatarHelper.getImageForAvatar(mSelectedAvatar));
            if (mSelectedAvatar != null) {
                // Tracking runs before setCurrentAvatar. If mCurrentProfile is the same object
                // ProfileManager returns, the label still reads the old avatar as its first part.
                TrackManager.getInstance().trackEvent(changeAvatarEvent);

                mCurrentProfile.setCurrentAvatar(mSelectedAvatar);
                mCurrentProfile.save();
                broadcastManager.sendLocalBroadcast(BroadcastManager.Action.CHANGE_AVATAR);
            }
        }
    };

    /**
     * Switches to edit mode: the save button and the name field are shown, and the change button
     * and the plain text are hidden.
     */
    private final View.OnClickListener changeOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            avatarChangeButtonSave.setVisibility(View.VISIBLE);
            avatarChangeButton.setVisibility(View.GONE);
            mProfileName.setVisibility(View.VISIBLE);
            mProfileNameText.setVisibility(View.GONE);
        }
    };

    private final View.OnClickListener changeSaveOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean allValid = true;

            String name = mProfileName.getText().toString();

            // The only rule is at least one character, so a name made only of spaces is accepted,
            // while an empty field shows the validation Snackbar.
            if (!(name.length() >= 1)) {
                allValid = false;
            }

            if (allValid) {
                mCurrentProfile.setName(name);
                mCurrentProfile.save();
                // The same CHANGE_AVATAR action is broadcast for a name change as for an avatar
                // change.
                broadcastManager.sendLocalBroadcast(BroadcastManager.Action.CHANGE_AVATAR);
                mProfileNameText.setText(name);

                avatarChangeButton.setVisibility(View.VISIBLE);
                avatarChangeButtonSave.setVisibility(View.GONE);
                mProfileNameText.setVisibility(View.VISIBLE);
                mProfileName.setVisibility(View.GONE);
            }
            else {
                Snackbar.make(mView, mActivity.getString(R.string.new_profile_register_validation_message), Snackbar.LENGTH_SHORT).show();
            }
        }
    };

    private final TrackManager.ITrackableEvent changeAvatarEvent = new TrackManager.ITrackableEvent() {
        @Override
        public String getCategoryForTrack() {
            return "Clique - Mudar Avatar";
        }

        @Override
        public String getLabelForTrack(String... params) {
            String oldAvatar = Urls.slugify(ProfileManager.getCurrentProfile().getCurrentAvatar());
            String newAvatar = Urls.slugify(mSelectedAvatar);
            // The label is "old|new" with both avatars slugified through Urls.slugify.
            return String.format("%s|%s", oldAvatar, newAvatar);
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Each resume redraws the preview from the current selection and fills both the edit field
        // and the text with the saved name.
        mCurrentAvatar.setImageResource(AvatarHelper.getImageForAvatar(mSelectedAvatar));
        mProfileName.setText(mCurrentProfile.getName());
        mProfileNameText.setText(mCurrentProfile.getName());

    }
}
