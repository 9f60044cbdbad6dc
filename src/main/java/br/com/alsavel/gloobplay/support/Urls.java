/*
 * Turns text into a URL slug, returning the input unchanged if the Slugify instance cannot be
 * created.
 */
package br.com.alsavel.gloobplay.support;

import com.github.slugify.Slugify;

import java.io.IOException;

/**
 * Helper to create SEO friendly URL's
 */
public class Urls {

    public static String slugify(String toSlugify) {
        Slugify slg;
        try {
            slg = new Slugify();
            toSlugify = slg.slugify(toSlugify);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return toSlugify;
    }
}
