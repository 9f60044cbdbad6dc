/*
 * Maps avatar names to drawable resource ids by naming convention and checks names against the
 * current and legacy avatar lists.
 */
package br.com.alsavel.gloobplay.support;

import br.com.alsavel.gloobplay.GloobApplication;

import java.util.Arrays;

public class AvatarHelper {

    public static String[] oldAvatars = { "azul", "verde", "lilas", "rosa","amarelo"};
    public static String[] avatars = { "gato", "robo", "peixe", "cachorro", "coruja" };

    public static int getImageForAvatar(String mSelectedAvatar) {
        // For "gato" this looks up drawable "avatar_gato"; getIdentifier yields 0 when no such
        // drawable exists.
        String imageName = String.format("avatar_%s",mSelectedAvatar);
        return GloobApplication.application().getResources().getIdentifier(imageName, "drawable", GloobApplication.application().getPackageName());
    }

    public static boolean isValidAvatar(String selectedAvatar) {
        return Arrays.asList(avatars).contains(selectedAvatar);
    }

    public static int indexOfOldAvatar(String selectedAvatar) {
        // Yields -1 for names not in the legacy list, otherwise an index from 0 to 4.
        return Arrays.asList(oldAvatars).indexOf(selectedAvatar);
    }

    public static int getImageForHomeAvatar(String mSelectedAvatar) {
        // Same lookup with a "_home" suffix, e.g. "avatar_gato_home".
        String imageName = String.format("avatar_%s_home", mSelectedAvatar);
        return GloobApplication.application().getResources().getIdentifier(imageName, "drawable", GloobApplication.application().getPackageName());
    }
}
