package com.selvoro.player.signing;

import android.net.Uri;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Signs what the player sends to the video service, which refuses requests whose signature does
 * not match.
 */
public final class UrlSigner {

	/**
	 * The hex encoded MD5 digest of the value; callers append their secret to the value first.
	 */
	public static String signWithSecret(String value) {
		return new String(Hex.encodeHex(DigestUtils.md5(value.getBytes())));
	}

	/**
	 * Appends the signature of the URL's path as the sig parameter, so the same URL always gives
	 * the same signed URL: /video/media/a.mp4 gives /video/media/a.mp4?sig=md5("/video/media/a.mp4").
	 */
	public String sign(String url) {
		return url + (url.indexOf('?') < 0 ? '?' : '&') + "sig=" + signWithSecret(Uri.parse(url).getPath());
	}
}
