package com.selvoro.player.util;

/**
 * The text sent by a POST; writeBody sends toString() as UTF-8.
 */
public final class RequestBody {
    private final String content;

    public RequestBody(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return content;
    }
}
