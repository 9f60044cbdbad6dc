/*
 * Robolectric tests that drive the profile flows through real activities and check both the
 * screens and what ProfileManager reports as current, active, listed and stored. Most tests start
 * the app with TestSupport.startApp, tap a menu button, then take the activity that tap started
 * and press views found by id or by visible text. The private helpers at the end do the shared
 * work: they find rows by their exact text through a recursive walk of the views, fill the
 * register step, confirm the latest AlertDialog, and compare the menu avatar by drawable constant
 * state.
 */
package br.com.alsavel.gloobplay;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.alsavel.gloobplay.activities.CreateProfileActivity;
import br.com.alsavel.gloobplay.activities.MainActivity;
import br.com.alsavel.gloobplay.activities.ProfileActivity;
import br.com.alsavel.gloobplay.activities.WebAuthActivity;
import br.com.alsavel.gloobplay.fragments.HomeFragment;
import br.com.alsavel.gloobplay.fragments.profile.ChangeAvatarFragment;
import br.com.alsavel.gloobplay.fragments.profile.NewProfileRegisterFragment;
import br.com.alsavel.gloobplay.models.Profile;
import br.com.alsavel.gloobplay.models.Session;
import br.com.alsavel.gloobplay.support.AvatarHelper;
import br.com.alsavel.gloobplay.support.GloobPreferences;
import br.com.alsavel.gloobplay.support.ProfileManager;
import br.com.alsavel.gloobplay.support.ui.widget.SelectAvatarView;

import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Profiles created, picked at start, edited and listed, from the menu of the started app.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

    @Before
    public void forgetProfileTab() {
        // The profile tab is kept in a static field; each test's ProfileActivity needs its own.
        ChangeAvatarFragment.removeInstance();
    }

    @Test
    public void createProfileFromMenu() throws Exception {
        // The default profile is not marked as created by the user, so the avatar button opens
        // CreateProfileActivity here; profileScreen marks it first and gets ProfileActivity
        // instead.
        MainActivity main = TestSupport.startApp();
        TestSupport.openFromMenu(main, R.id.gloob_menu_bt_avatar);
        CreateProfileActivity create = TestSupport.startedActivity(CreateProfileActivity.class);

        // Avatar index 2 of the register step's avatar row is the one asserted below as "peixe",
        // so a change in that row's order breaks this test.
        register(create, "Lia", "6", 2);

        // A successful create sets this result code and finishes the activity itself; nothing else
        // closes it.
        assertEquals(NewProfileRegisterFragment.ACTIVITY_RESULT_NEW_PROFILE, shadowOf(create).getResultCode());
        assertTrue(create.isFinishing());
        List<Profile> all = ProfileManager.getAllProfiles();
        assertEquals("the default profile gives way to the new one", 1, all.size());
        Profile lia = ProfileManager.getCurrentProfile();
        assertEquals("Lia", lia.getName());
        assertEquals(all.get(0).getId(), lia.getId());
        assertEquals("peixe", lia.getCurrentAvatar());
        assertTrue(lia.isCreatedByUser());
        // The new profile is both the current profile and ProfileManager's active profile, so the
        // two stay in step after a create.
        assertEquals(lia.getId(), ProfileManager.getInstance().getActiveProfile().getId());
        // Written to the preferences file, which is what a new start reads.
        File file = ReflectionHelpers.getField(RuntimeEnvironment.getApplication()
                .getSharedPreferences("GloobApplication.SHAREDPREFERENCS_APP", Context.MODE_PRIVATE), "mFile");
        // mFile is the SharedPreferences implementation's private file path; reading the file's
        // bytes checks that the profile was written to disk, not only to the in-memory map.
        String stored = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(stored.contains("Lia"));

        // MainActivity was closed by the menu; it opens again, showing the new avatar.
        MainActivity again = TestSupport.startedActivity(MainActivity.class);
        // The main screen was closed when the menu opened creation, so this is a fresh
        // MainActivity that reads the stored profile.
        assertMenuAvatar(again, "peixe");
    }

    /**
     * The welcome step shows the welcome image and the providers; its button leads a signed-in
     * user to the register step (back returns), anyone else to the sign-in page.
     */
    @Test
    public void welcomeStepLeadsToRegisterOrSignIn() {
        MainActivity main = TestSupport.startApp();
        // With no current profile, the live menu button starts CreateProfileActivity at its
        // welcome step.
        ProfileManager.removeCurrentProfile();
        TestSupport.openFromMenu(main, R.id.gloob_menu_bt_ao_vivo);
        CreateProfileActivity create = TestSupport.startedActivity(CreateProfileActivity.class);
        SimpleDraweeView welcome = create.findViewById(R.id.new_profile_first_step_disclainer);
        String url = GloobPreferences.getInstance().getString("DispatcherActivity.WELCOME_IMAGE_URL");
        assertTrue(url.endsWith("/img/welcome.png"));
        // The Fresco controller's string form contains the URI it was given, which is how the test
        // tells which image the welcome view loads.
        assertTrue(String.valueOf(welcome.getController()).contains(url));
        ViewGroup providers = create.findViewById(R.id.new_profile_first_step_carriers_container);
        assertEquals(3, providers.getChildCount());

        // The app start leaves the user signed in, so this button swaps in the register step
        // rather than sign-in.
        create.findViewById(R.id.new_profile_first_step_create_avatar).performClick();
        HomeMenuTest.idle(0);
        assertNotNull(create.findViewById(R.id.new_profile_register_bt_create));
        create.onBackPressed();
        HomeMenuTest.idle(0);
        // Back pops the register step and returns to welcome; the register button is gone from the
        // view tree.
        assertNull(create.findViewById(R.id.new_profile_register_bt_create));

        Session.signOut();
        create.findViewById(R.id.new_profile_first_step_create_avatar).performClick();
        // After sign-out the same button starts the web sign-in activity instead of the register
        // step.
        assertEquals(WebAuthActivity.class.getName(), shadowOf(create).getNextStartedActivity().getComponent().getClassName());
    }

    /** Creation needs a name and an age item; the age item gives 1 January of the birth year. */
    @Test
    public void registerValidatesNameAndAge() {
        MainActivity main = TestSupport.startApp();
        TestSupport.openFromMenu(main, R.id.gloob_menu_bt_avatar);
        CreateProfileActivity create = TestSupport.startedActivity(CreateProfileActivity.class);
        View nameError = create.findViewById(R.id.new_profile_register_name_error);
        View ageError = create.findViewById(R.id.new_profile_register_age_error);

        // An empty form shows both field errors and the general error message at once.
        create.findViewById(R.id.new_profile_register_bt_create).performClick();
        assertEquals(View.VISIBLE, nameError.getVisibility());
        assertEquals(View.VISIBLE, ageError.getVisibility());
        assertEquals(View.VISIBLE, create.findViewById(R.id.new_profile_register_error).getVisibility());

        ((EditText) create.findViewById(R.id.new_profile_register_name)).setText("Lia");
        // With only a name, the name error is hidden but the age error stays, the activity does
        // not finish, and the default "Gloob" profile is still current.
        create.findViewById(R.id.new_profile_register_bt_create).performClick();
        assertEquals(View.GONE, nameError.getVisibility());
        assertEquals(View.VISIBLE, ageError.getVisibility());
        assertFalse(create.isFinishing());
        assertEquals("Gloob", ProfileManager.getCurrentProfile().getName());

        ageItem(create, "3").performClick();
        // Age items act as a single choice: "+13" replaces "3", and that is what the birthday is
        // built from.
        ageItem(create, "+13").performClick();
        create.findViewById(R.id.new_profile_register_bt_create).performClick();
        assertTrue(create.isFinishing());
        Calendar birthday = Calendar.getInstance();
        birthday.setTime(ProfileManager.getCurrentProfile().getBirthday());
        // "+13" is stored as 14 years before the current year; for current year Y the birthday is
        // 1 January of Y-14.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 14, birthday.get(Calendar.YEAR));
        assertEquals(Calendar.JANUARY, birthday.get(Calendar.MONTH));
        assertEquals(1, birthday.get(Calendar.DAY_OF_MONTH));
    }

    /** With several profiles and none active, the picker opens first; the chosen one becomes active. */
    @Test
    public void severalProfilesPickOneAtStart() {
        Session session = new Session();
        session.setAccessToken("picker-token");
        session.setExpiresAt(new Date(System.currentTimeMillis() + 3600000));
        // A session with a token valid for one more hour (3600000 ms) makes the app start signed
        // in.
        session.startNewSession();
        ProfileManager.newCurrentProfile(profile("Ana", "robo"));
        ProfileManager.newCurrentProfile(profile("Bia", "coruja"));
        // Each newCurrentProfile call makes that profile current; clearing the active profile is
        // what makes the start show the picker.
        ProfileManager.getInstance().setActiveProfile(null);

        MainActivity main = TestSupport.startApp();
        // No fragment is shown until a profile is chosen; main has started the picker for a
        // result.
        assertNull(main.getCurrentFragment());
        // The request intent is kept because Robolectric does not pass the picker's result back;
        // it is handed over by hand below.
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        CreateProfileActivity picker = TestSupport.startedActivity(CreateProfileActivity.class);
        ViewGroup holder = picker.findViewById(R.id.activity_create_profile_select_holder);
        assertEquals(2, holder.getChildCount());
        for (int i = 0; i < holder.getChildCount(); i++) {
            // Each picker row is a TextView holding one profile name, so the row is picked by its
            // text.
            if ("Bia".equals(((TextView) holder.getChildAt(i)).getText().toString())) {
                holder.getChildAt(i).performClick();
            }
        }
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // Passing the picker's RESULT_OK to main makes it carry on with the chosen profile and
        // load the home fragment.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals("Bia", ProfileManager.getCurrentProfile().getName());
        assertEquals("Bia", ProfileManager.getInstance().getActiveProfile().getName());
        // The home fragment is shown asynchronously after the result, so it is polled for.
        TestSupport.waitFor("home", () -> main.getCurrentFragment() instanceof HomeFragment);
        assertMenuAvatar(main, "coruja");
    }

    /** The profile tab saves a picked avatar at once; back to the main screen, the menu shows it. */
    @Test
    public void avatarChangeReachesMenu() {
        ProfileActivity profile = profileScreen(TestSupport.startApp());
        ViewGroup avatars = profile.findViewById(R.id.fragment_change_avatar_bt_avatar_holder);
        // The fifth avatar, at index 4, is "coruja"; the test relies on that order.
        assertEquals(5, avatars.getChildCount());
        SelectAvatarView coruja = (SelectAvatarView) avatars.getChildAt(4);
        assertEquals("coruja", coruja.getAvatar());
        coruja.performClick();
        assertEquals("coruja", ProfileManager.getCurrentProfile().getCurrentAvatar());
        // A tap saves the avatar at once, both on the current profile and in the stored list, with
        // no separate save step.
        assertEquals("coruja", ProfileManager.getAllProfiles().get(0).getCurrentAvatar());
        ImageView current = profile.findViewById(R.id.fragment_change_avatar_current_avatar);
        // Equal constant states mean the current-avatar image was loaded from the avatar_coruja
        // resource.
        assertSame(profile.getResources().getDrawable(R.drawable.avatar_coruja).getConstantState(), current.getDrawable().getConstantState());

        // The back arrow finishes ProfileActivity and starts a new MainActivity, since
        // profileScreen finished the first one.
        profile.findViewById(R.id.bt_arrow_previous_touch_area).performClick();
        assertTrue(profile.isFinishing());
        assertMenuAvatar(TestSupport.startedActivity(MainActivity.class), "coruja");
    }

    /** An avatar view inflated from a layout (attribute constructor) is attached and detached. */
    @Test
    public void avatarViewFromLayoutAttachesAndDetaches() {
        ViewGroup content = Robolectric.buildActivity(Activity.class).setup().get().findViewById(android.R.id.content);
        // The attribute-set constructor is the one layout inflation calls; it is built here
        // without a layout file.
        SelectAvatarView fromLayout = new SelectAvatarView(content.getContext(), Robolectric.buildAttributeSet().build());
        content.addView(fromLayout);
        // Adding the view to an attached activity's content attaches it at once, and removing it
        // detaches it.
        assertTrue(fromLayout.isAttachedToWindow());
        content.removeView(fromLayout);
        assertFalse(fromLayout.isAttachedToWindow());
    }

    /** Renaming: an empty name is refused with a Snackbar, a name is saved. */
    @Test
    public void renameNeedsName() {
        ProfileActivity profile = profileScreen(TestSupport.startApp());
        EditText name = profile.findViewById(R.id.fragment_change_avatar_profile_name);
        // The change button shows the name field, filled in with the current name.
        profile.findViewById(R.id.fragment_change_avatar_bt_change).performClick();
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals("Gloob", name.getText().toString());

        name.setText("");
        profile.findViewById(R.id.fragment_change_avatar_bt_change_save).performClick();
        // The Snackbar appears asynchronously, so its message is searched for under the decor view
        // until it shows; the name stays unchanged and the field stays open.
        TestSupport.waitFor("the Snackbar", () -> findText(profile.getWindow().getDecorView(),
                profile.getString(R.string.new_profile_register_validation_message)));
        assertEquals("Gloob", ProfileManager.getCurrentProfile().getName());
        assertEquals(View.VISIBLE, name.getVisibility());

        name.setText("Nina");
        profile.findViewById(R.id.fragment_change_avatar_bt_change_save).performClick();
        // A valid name is saved to the current profile and the stored list, closes the field and
        // updates the name label.
        assertEquals("Nina", ProfileManager.getCurrentProfile().getName());
        assertEquals("Nina", ProfileManager.getAllProfiles().get(0).getName());
        assertEquals(View.GONE, name.getVisibility());
        assertEquals("Nina", ((TextView) profile.findViewById(R.id.fragment_change_avatar_profile_name_text)).getText().toString());
    }

    /**
     * The config tab lists the profiles, creates one (the list is rebuilt when its result comes
     * back), switches and removes; the current profile cannot be removed.
     */
    @Test
    public void configListsCreatesSwitchesAndRemoves() {
        MainActivity main = TestSupport.startApp();
        makeDefaultUserProfile();
        TestSupport.openFromMenu(main, R.id.gloob_menu_bt_avatar);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A controller is kept so that the activity can be paused and resumed later, which
        // rebuilds the profile list.
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class, intent).setup();
        ProfileActivity profile = controller.get();
        profile.findViewById(R.id.activity_profile_tab_config).performClick();
        // The config tab's fragment is added asynchronously, so its list is polled for before use.
        TestSupport.waitFor("the config tab", () -> profile.findViewById(R.id.fragment_profile_config_profiles_holder) != null);
        ViewGroup list = profile.findViewById(R.id.fragment_profile_config_profiles_holder);
        assertEquals(1, list.getChildCount());
        // The only profile is the current one: it has no remove button and shows the active
        // marker.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.profile_avatar_thumb_remove).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.profile_avatar_thumb_active_profile).getVisibility());

        profile.findViewById(R.id.fragment_profile_config_bt_new_profile).performClick();
        Intent request = shadowOf(profile).peekNextStartedActivityForResult().intent;
        // The new-profile button starts creation for a result with this request code, which is
        // what the list rebuild depends on.
        assertEquals(ProfileActivity.REQUEST_CODE_CREATE_NEW_PROFILE, shadowOf(profile).peekNextStartedActivityForResult().requestCode);
        CreateProfileActivity create = TestSupport.startedActivity(CreateProfileActivity.class);
        // With a calling activity set, CreateProfileActivity returns its result to the caller and
        // starts no new main screen.
        shadowOf(create).setCallingActivity(profile.getComponentName());
        register(create, "Teo", "9", 1);
        assertTrue(create.isFinishing());
        assertNull("the caller gets the result; no new main screen", shadowOf(create).getNextStartedActivity());
        // The current profile was already user-made, so the new one is added beside it rather than
        // replacing it as in createProfileFromMenu.
        assertEquals(2, ProfileManager.getAllProfiles().size());

        shadowOf(profile).receiveResult(request, shadowOf(create).getResultCode(), null);
        // After the result arrives, a pause and resume refill the same list view, now with both
        // profiles.
        controller.pause().resume();
        assertEquals(2, list.getChildCount());
        View gloob = thumb(list, "Gloob");
        assertEquals("9 anos", ((TextView) thumb(list, "Teo").findViewById(R.id.profile_avatar_thumb_age)).getText().toString());
        // Creating Teo made it current, so Gloob can now be removed.
        assertEquals(View.VISIBLE, gloob.findViewById(R.id.profile_avatar_thumb_remove).getVisibility());

        // Switch back to Gloob, then remove Teo.
        gloob.performClick();
        // Switching profiles asks for confirmation; the switch only happens after the positive
        // button.
        confirm();
        assertEquals("Gloob", ProfileManager.getCurrentProfile().getName());
        View teo = thumb(list, "Teo");
        // After the switch Gloob is current again and loses its remove button, while Teo gains
        // one.
        assertEquals(View.GONE, thumb(list, "Gloob").findViewById(R.id.profile_avatar_thumb_remove).getVisibility());
        teo.findViewById(R.id.profile_avatar_thumb_remove).performClick();
        confirm();
        // Removal also waits for confirmation, then leaves only Gloob in both the list view and
        // ProfileManager.
        assertEquals(1, list.getChildCount());
        assertEquals("Gloob", ProfileManager.getAllProfiles().get(0).getName());
    }

    /** Fills the register step (age by its label, avatar by its position) and taps create. */
    private static void register(CreateProfileActivity create, String name, String age, int avatar) {
        ((EditText) create.findViewById(R.id.new_profile_register_name)).setText(name);
        ageItem(create, age).performClick();
        ((ViewGroup) create.findViewById(R.id.new_profile_register_avatar_holder)).getChildAt(avatar).performClick();
        create.findViewById(R.id.new_profile_register_bt_create).performClick();
    }

    /**
     * Returns the first age item that has a TextView anywhere inside it whose full text equals the
     * label; if none matches, it throws AssertionError so the test fails and names the missing
     * label.
     */
    private static View ageItem(Activity activity, String label) {
        ViewGroup ages = activity.findViewById(R.id.ages_holder);
        for (int i = 0; i < ages.getChildCount(); i++) {
            if (findText(ages.getChildAt(i), label)) {
                return ages.getChildAt(i);
            }
        }
        throw new AssertionError("no age item " + label);
    }

    /** The menu avatar of a profile the user made opens the profile screen. */
    private static ProfileActivity profileScreen(MainActivity main) {
        // Marking the default profile as user-made makes the avatar button open the profile screen
        // instead of creation.
        makeDefaultUserProfile();
        TestSupport.openFromMenu(main, R.id.gloob_menu_bt_avatar);
        // Opening the profile screen finishes the main activity, which later tests expect to start
        // again on return.
        assertTrue(main.isFinishing());
        return TestSupport.startedActivity(ProfileActivity.class);
    }

    private static void makeDefaultUserProfile() {
        Profile current = ProfileManager.getCurrentProfile();
        current.setCreatedByUser(true);
        // save persists the changed flag, which the menu checks, not only the in-memory object.
        current.save();
    }

    /**
     * Builds an unsaved profile marked as user-made; the caller stores it with
     * ProfileManager.newCurrentProfile.
     */
    private static Profile profile(String name, String avatar) {
        Profile profile = new Profile();
        profile.setName(name);
        profile.setCurrentAvatar(avatar);
        profile.setCreatedByUser(true);
        return profile;
    }

    /**
     * Finds a profile row by its name text the same way ageItem finds age items; it throws if none
     * matches.
     */
    private static View thumb(ViewGroup list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no profile " + name);
    }

    /** Confirms the open dialog and lets the list rebuild. */
    private static void confirm() {
        // Only the most recent dialog is confirmed; it is cast to the support AlertDialog to reach
        // its buttons.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomeMenuTest.idle(0);
    }

    /** The menu avatar shows the avatar's home picture. */
    private static void assertMenuAvatar(MainActivity main, String avatar) {
        ImageView icon = main.findViewById(R.id.gloob_menu_bt_avatar).findViewById(R.id.gloob_menu_button_icon);
        int id = AvatarHelper.getImageForHomeAvatar(avatar);
        // A zero id is rejected first, because getDrawable cannot resolve resource id 0.
        assertTrue(id != 0);
        // The icon must use the same drawable resource as the avatar's home picture, compared by
        // constant state.
        assertSame(main.getResources().getDrawable(id).getConstantState(), icon.getDrawable().getConstantState());
    }

    private static boolean findText(View view, String text) {
        // An EditText is also a TextView, so typed text matches too; the match is exact on the
        // whole text.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // Searches depth-first through the children and stops at the first match.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (findText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
