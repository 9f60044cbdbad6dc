package com.selvoro.player.util;

/**
 * The body of a POST (HttpHelper.asyncPost); writeBody sends its toString() as UTF-8. Nothing in the
 * app posts yet, so it carries no content of its own.
 */
public final class RequestBody {
}
