/*
 * First step of profile creation: it shows a welcome image whose URL comes from preferences, a row
 * of cached provider logos, and an enter button. The logos are built in a one-time global layout
 * listener, because the container's size is known only after layout; each provider gets an equal
 * share of the width. The button moves to the registration step when signed in; otherwise it
 * tracks the event and opens the sign-in web view.
 */
package br.com.alsavel.gloobplay.fragments.profile;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import br.com.alsavel.gloobplay.R;
import br.com.alsavel.gloobplay.activities.DispatcherActivity;
import br.com.alsavel.gloobplay.models.Provider;
import br.com.alsavel.gloobplay.models.Session;
import br.com.alsavel.gloobplay.models.TrackManager;
import br.com.alsavel.gloobplay.support.Devices;
import br.com.alsavel.gloobplay.support.Finder;
import br.com.alsavel.gloobplay.support.GloobPreferences;
import br.com.alsavel.gloobplay.support.SharedCache;
import br.com.alsavel.gloobplay.support.Urls;
import br.com.alsavel.gloobplay.support.ui.widget.ThumbNetworkImageView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class NewProfileFirstStep extends BaseProfileCreationFragment {
    private LinearLayout mCarriersContainer;
    private ImageButton mEnter;
    private SimpleDraweeView mWelcomeImage;

    public static NewProfileFirstStep newInstance() {
        return new NewProfileFirstStep();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TrackManager.getInstance().trackPageView(trackablePageView);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_new_profile_first_step;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mEnter = Finder.findViewById(mView, R.id.new_profile_first_step_create_avatar);
        mCarriersContainer = Finder.findViewById(mView, R.id.new_profile_first_step_carriers_container);

        mWelcomeImage = Finder.findViewById(mView, R.id.new_profile_first_step_disclainer);

        String welcomeImageUrl = GloobPreferences.getInstance().getString(DispatcherActivity.WELCOME_IMAGE_URL);
        mWelcomeImage.setImageURI(welcomeImageUrl);

        // The carriers container is looked up with a null check, and the logos are built only when
        // it exists.
        if (mCarriersContainer != null) {
            final ViewTreeObserver vto = mView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewTreeObserver obs = mView.getViewTreeObserver();
                    // The listener removes itself first so the logos are added once, not on every
                    // layout pass. removeOnGlobalLayoutListener exists from API 16; older versions
                    // use the deprecated name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        obs.removeOnGlobalLayoutListener(this);
                    } else {
                        obs.removeGlobalOnLayoutListener(this);
                    }

                    int width = mCarriersContainer.getWidth();
                    int height = mCarriersContainer.getHeight();

                    List<Provider> mProviders = SharedCache.getInstance().retrieveList(DispatcherActivity.CACHED_PROVIDERS_KEY, Provider.class);

                    // The provider list must not be empty here, since the width is divided by its
                    // size. Integer division drops the remainder: 910px across 3 providers gives
                    // 303 each.
                    width = width / mProviders.size();

                    for (Provider provider : mProviders) {
                        ThumbNetworkImageView thumb = new ThumbNetworkImageView(getContext(), width, height);
                        thumb.setActualScaleType(ScalingUtils.ScaleType.FIT_CENTER);
                        thumb.setProvider(provider);
                        mCarriersContainer.addView(thumb);
                    }
                }
            });
        }

        mEnter.setOnClickListener(loginOrCreateProfile);
    }

    private final View.OnClickListener loginOrCreateProfile = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Signed-in users skip sign-in and go straight to the registration fragment through
            // the hosting activity.
            if (Session.isSignedIn()) {
                mActivity.changeRegistrationStep(NewProfileRegisterFragment.newInstance());
            } else {
                TrackManager.getInstance().trackEvent(signInEvent);
                mActivity.showAuthWebView();
            }
        }
    };

    private final TrackManager.ITrackablePageView trackablePageView = new TrackManager.ITrackablePageView() {
        @Override
        public String getScreenName() {
            return "/bem-vindo/crie-seu-avatar";
        }
    };

    private final TrackManager.ITrackableEvent signInEvent = new TrackManager.ITrackableEvent() {
        @Override
        public String getCategoryForTrack() {
            return "Clique - Entrar";
        }

        @Override
        public String getLabelForTrack(String... params) {
            // For example, on SDK 23 this gives "inferior|<device slug>|android-23", with the
            // device name passed through Urls.slugify.
            return String.format("inferior|%s|android-%s",
                    Urls.slugify(Devices.getDeviceName()),
                    String.valueOf(Build.VERSION.SDK_INT));
        }
    };
}
