/*
 * A card for one profile. It shows the avatar, the name and the age in years, and marks whether
 * this is the session's current profile. The current profile gets an "active" marker. Every other
 * profile gets change and remove controls that open confirmation dialogs. A confirmed switch or
 * delete updates ProfileManager and then calls the OnProfileChanges listener so the owner can
 * refresh. init reads mProfile, and only the (Context, Profile) constructor sets it before init
 * runs.
 */
package br.com.alsavel.gloobplay.support.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import br.com.alsavel.gloobplay.R;
import br.com.alsavel.gloobplay.models.Profile;
import br.com.alsavel.gloobplay.support.AvatarHelper;
import br.com.alsavel.gloobplay.support.Finder;
import br.com.alsavel.gloobplay.support.ProfileManager;

import java.util.Calendar;

/*
Custom View to show each adpated profile with its data
 */

public class ProfileAvatarThumb extends LinearLayout {

    private Profile mProfile;
    private Context mContext;

    private Button mAvatarButton;
    private ImageButton mAvatarThumb;
    private GloobTextView mProfileName;
    private GloobTextView mProfileAge;
    private GloobTextView mProfileActivie;
    private GloobTextView mProfileChange;
    private ImageButton mRemoveButton;

    /**
     * Optional. Both dialogs check it for null before they call it.
     */
    private OnProfileChanges mOnProfileChanges;

    public ProfileAvatarThumb(Context context, Profile profile) {
        super(context);
        // Assigned before init because init immediately reads the profile's avatar, name, birthday
        // and id.
        this.mProfile = profile;
        init(context);
    }

    public ProfileAvatarThumb(Context context) {
        super(context);
        init(context);
    }

    public ProfileAvatarThumb(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProfileAvatarThumb(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    public ProfileAvatarThumb(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        LinearLayout.inflate(context, R.layout.profile_avatar_thumb, this);

        mAvatarThumb = Finder.findViewById(this, R.id.profile_avatar_thumb_img);
        mAvatarButton = Finder.findViewById(this, R.id.profile_avatar_thumb_button);
        mProfileName = Finder.findViewById(this, R.id.profile_avatar_thumb_name);
        mProfileAge = Finder.findViewById(this, R.id.profile_avatar_thumb_age);
        mProfileActivie = Finder.findViewById(this, R.id.profile_avatar_thumb_active_profile);
        mProfileChange = Finder.findViewById(this, R.id.profile_avatar_thumb_change_profile);
        mRemoveButton = Finder.findViewById(this, R.id.profile_avatar_thumb_remove);

        // AvatarHelper turns the profile's current avatar into a drawable resource id for the
        // thumbnail.
        mAvatarThumb.setImageResource(AvatarHelper.getImageForAvatar(mProfile.getCurrentAvatar()));

        mProfileName.setText(mProfile.getName());

        if(mProfile.getBirthday() != null) {
            Calendar cal = Calendar.getInstance();

            // The current year is read before setTime puts the birthday into the same calendar. In
            // the reverse order both reads would give the birth year and the age would be 0.
            int currentYear = cal.get(Calendar.YEAR);
            cal.setTime(mProfile.getBirthday());
            int birthdayYear = cal.get(Calendar.YEAR);

            // Only calendar years are subtracted, and month and day are ignored. A birthday late
            // in the previous calendar year already counts as 1.
            int age = currentYear - birthdayYear;
            String ageStr = age + " ano";
            // The plural "s" is added only above 1. Age 1 gives "1 ano", age 2 gives "2 anos", and
            // age 0 gives "0 ano".
            ageStr += age > 1 ? "s" : "";
            mProfileAge.setText(ageStr);
        } else {
            mProfileAge.setText("");
        }

        // This makes the whole card take taps, so the listener set below for non-current profiles
        // answers anywhere on it.
        setClickable(true);

        // Profiles are compared by id with equals, so ProfileManager must have a current profile
        // when the card is built.
        if(mProfile.getId().equals(ProfileManager.getCurrentProfile().getId())) {
            mProfileActivie.setVisibility(View.VISIBLE);
            mProfileChange.setVisibility(View.GONE);
            mRemoveButton.setVisibility(View.GONE);
        } else {
            mProfileActivie.setVisibility(View.GONE);
            mProfileChange.setVisibility(View.VISIBLE);
            mRemoveButton.setVisibility(View.VISIBLE);

            // The card, the avatar image and the avatar button all open the same switch dialog.
            // The current profile gets none of these listeners, so tapping it does nothing.
            setOnClickListener(changeProfileOnClickListener);
            mAvatarThumb.setOnClickListener(changeProfileOnClickListener);
            mAvatarButton.setOnClickListener(changeProfileOnClickListener);
        }

        // The remove listener is attached in both cases, but for the current profile the button is
        // hidden and cannot be tapped.
        mRemoveButton.setOnClickListener(removeProfileListener);

    }

    private final OnClickListener changeProfileOnClickListener  = new OnClickListener() {
        @Override
        public void onClick(View view) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
            dialog.setPositiveButton("Trocar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The profile becomes current first, then is saved, and only then is the owner
                    // told to refresh.
                    ProfileManager.setCurrentProfile(mProfile);
                    mProfile.save();
                    if(mOnProfileChanges != null) mOnProfileChanges.hasChanged();
                }
            });
            dialog.setTitle("Deseja trocar de perfil?");
            dialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            dialog.show();

        }

    };

    private final OnClickListener removeProfileListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
            dialog.setPositiveButton("Excluir", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The profile is removed by id. The owner is then told, so it can rebuild its
                    // list of cards.
                    ProfileManager.removeProfileById(mProfile.getId());
                    if(mOnProfileChanges != null) mOnProfileChanges.hasChanged();
                }
            });
            dialog.setTitle("Deseja excluir este perfil?");
            dialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            dialog.show();
        }
    };

    public void setOnProfileChangesListener(OnProfileChanges onProfileChanges) {
        mOnProfileChanges = onProfileChanges;
    }

    /**
     * Called after a confirmed switch or delete, never after a cancel.
     */
    public interface OnProfileChanges {
        void hasChanged();
    }

}
