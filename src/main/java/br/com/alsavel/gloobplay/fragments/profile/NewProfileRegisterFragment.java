/*
 * Profile registration screen that builds a row of avatar choices and fourteen age circles, then
 * validates the form when the create button is tapped. The avatar listener writes mCurrentAvatar
 * and each age circle writes selectedAge; the create listener and getDateFromAge read both. A
 * valid form first removes a current profile that was not created by the user. It then stores the
 * new profile as current and active, sets the activity result and goes back. An invalid form shows
 * error labels instead.
 */
package br.com.alsavel.gloobplay.fragments.profile;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import br.com.alsavel.gloobplay.R;
import br.com.alsavel.gloobplay.models.Profile;
import br.com.alsavel.gloobplay.support.AvatarHelper;
import br.com.alsavel.gloobplay.support.Finder;
import br.com.alsavel.gloobplay.support.ProfileManager;
import br.com.alsavel.gloobplay.support.ui.widget.GloobTextView;
import br.com.alsavel.gloobplay.support.ui.widget.SelectAvatarView;

import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;

public class NewProfileRegisterFragment extends BaseProfileCreationFragment {
    /**
     * Result code passed to setResult after a profile is created, so the calling activity can tell
     * that this screen ended with a new profile.
     */
    public static int ACTIVITY_RESULT_NEW_PROFILE = 201;

    private LinearLayout mAvatarsHolder;
    private EditText mName;
    private GloobTextView mNameError;
    private GloobTextView mAgeError;
    private GloobTextView mGeneralError;
    private LinearLayout mAgesHolder;

    private String mCurrentAvatar;
    /**
     * Holds the tag of the chosen age circle, not the age itself: tag 0 is labelled "1" and tag 13
     * is labelled "+13". It stays null until the user taps a circle, and that null is what makes
     * the age check fail.
     */
    private Integer selectedAge;

    private final SelectAvatarView.OnSelectAvatarListener selectAvatarListener = new SelectAvatarView.OnSelectAvatarListener() {
        @Override
        public void onSelect(SelectAvatarView view) {
            mCurrentAvatar = view.getAvatar();
        }
    };

    private final View.OnClickListener registerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Starts true, so the result on the next check depends only on name, age and avatar.
            boolean allValid = true;
            boolean nameValid = false;
            boolean ageValid = false;
            String name = mName.getText().toString();
            if (name.length() > 0) {
                nameValid = true;
            }
            if (selectedAge != null){
                ageValid = true;
            }

            // mCurrentAvatar is preset to the first avatar in onViewCreated, so this part normally
            // passes even if the user never taps an avatar.
            allValid = nameValid && ageValid && mCurrentAvatar != null && allValid;
            if (allValid) {
                DateTime mBirthdateValue = new DateTime(getDateFromAge());
                Profile currentProfile = ProfileManager.getCurrentProfile();
                // A current profile not marked as created by the user is removed before the new
                // one is added, so the two do not remain side by side.
                if (currentProfile != null && !currentProfile.isCreatedByUser()) {
                    ProfileManager.removeProfileById(currentProfile.getId());
                }

                Profile profile = new Profile();
                profile.setName(name);
                profile.setBirthday(mBirthdateValue.toDate());
                profile.setCurrentAvatar(mCurrentAvatar);
                profile.setCreatedByUser(true);
                ProfileManager.newCurrentProfile(profile);
                ProfileManager.getInstance().setActiveProfile(profile);

                // The result code is set before leaving the screen so the caller receives it on
                // return.
                mActivity.setResult(ACTIVITY_RESULT_NEW_PROFILE);
                mActivity.goBack();
            } else {
                if (!nameValid){
                    mNameError.setVisibility(View.VISIBLE);
                } else {
                    mNameError.setVisibility(View.GONE);
                }

                if (!ageValid){
                    mAgeError.setVisibility(View.VISIBLE);
                } else {
                    mAgeError.setVisibility(View.GONE);
                }

                // The general error appears on every failed attempt, including when only the
                // avatar is missing and neither field label is shown.
                mGeneralError.setVisibility(View.VISIBLE);
            }
        }
    };

    public NewProfileRegisterFragment() {
    }

    public static NewProfileRegisterFragment newInstance() {
        NewProfileRegisterFragment fragment = new NewProfileRegisterFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_new_profile_register;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAvatarsHolder = Finder.findViewById(mView, R.id.new_profile_register_avatar_holder);
        mName = Finder.findViewById(mView, R.id.new_profile_register_name);
        mNameError = Finder.findViewById(mView, R.id.new_profile_register_name_error);
        mAgeError = Finder.findViewById(mView, R.id.new_profile_register_age_error);
        mGeneralError = Finder.findViewById(mView, R.id.new_profile_register_error);


        int increment = 0;
        for (String avatar : AvatarHelper.avatars) {
            SelectAvatarView selectAvatarView = new SelectAvatarView(getActivity(), avatar);
            selectAvatarView.setOnSelectAvatarListener(selectAvatarListener);
            // The first avatar starts selected and recorded, which gives the form a valid avatar
            // without any tap.
            if (increment == 0) {
                selectAvatarView.setSelected(true);
                mCurrentAvatar = avatar;
            }
            mAvatarsHolder.addView(selectAvatarView);
            increment++;
        }

        mView.findViewById(R.id.new_profile_register_bt_create).setOnClickListener(registerClickListener);

        mAgesHolder = Finder.findViewById(mView, R.id.ages_holder);
        // Tags 0 to 12 carry labels "1" to "13". The extra item uses tag 13 with label "+13",
        // which getDateFromAge turns into 14 years.
        for (int i = 0; i < 13; i++) {
            addNewAgeItem(String.valueOf(i+1), i);
        }
        addNewAgeItem("+13", 13);
    }

    @NonNull
    private void addNewAgeItem(String ageTitle, int tag) {
        View ageItemView = LayoutInflater.from(getContext()).inflate(R.layout.age_item, null);
        ageItemView.setTag(tag);
        GloobTextView title = Finder.findViewById(ageItemView, R.id.age_item_text_view);
        title.setText(ageTitle);
        // The item is added to mAgesHolder before it is styled, because both style methods look it
        // up there by tag.
        mAgesHolder.addView(ageItemView);
        // On the first build selectedAge is null, so every item starts in the unselected style.
        if (selectedAge != null && selectedAge == tag){
            setSelectedStyle(tag);
        }else{
            setUnselectedStyle(tag);
        }

        ageItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The previously chosen circle is reset first, so only one circle looks selected
                // at a time.
                if (selectedAge != null){
                    setUnselectedStyle(selectedAge);
                }

                // The tag was stored as a boxed int by setTag, so this cast unboxes it back to the
                // tag number.
                selectedAge = (int)v.getTag();

                setSelectedStyle((int)v.getTag());

            }
        });
    }

    private void setSelectedStyle(int tag){
        // findViewWithTag compares with equals, so the boxed int finds the item that was tagged
        // with the same number in addNewAgeItem.
        View ageItemView = mAgesHolder.findViewWithTag(tag);
        FrameLayout background = Finder.findViewById(ageItemView, R.id.age_item_background);
        background.setBackgroundDrawable(getResources().getDrawable(R.drawable.purple_circle));
        GloobTextView title = Finder.findViewById(ageItemView, R.id.age_item_text_view);
        title.setTextColor(getResources().getColor(R.color.primaryButton));
    }

    private void setUnselectedStyle(int tag){
        View ageItemView = mAgesHolder.findViewWithTag(tag);
        FrameLayout background = Finder.findViewById(ageItemView, R.id.age_item_background);
        background.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_circle));
        GloobTextView title = Finder.findViewById(ageItemView, R.id.age_item_text_view);
        title.setTextColor(getResources().getColor(R.color.dark_gray));
    }

    /**
     * Requires selectedAge to be non-null, since unboxing it throws otherwise. In year Y, tag 5
     * (label "6") gives 1 January of Y minus 6. Hour, minute and second keep the current time.
     */
    public Date getDateFromAge (  )
    {
        Calendar calendar = Calendar.getInstance ( );
        int year = calendar.get ( Calendar.YEAR ) - ( selectedAge + 1 );
        calendar.set ( year, Calendar.JANUARY, 1 );
        return calendar.getTime();
    }
}
