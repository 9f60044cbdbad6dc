/*
 * Holds the library's defaults: two UI colors and a read-only map from configuration keys to their
 * starting values.
 */
package com.selvoro.player;

import android.graphics.Color;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

final class DefaultConfig {
	static final int highlightColor = Color.parseColor("#ffff66");
	static final int backgroundColor = Color.parseColor("#cd000000");
	public static final Map<String, Object> defaults;

	static {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("environment", Configuration.Environment.PRODUCTION);
		map.put("autoPlay", true);
		map.put("displayControls", true);
		map.put("limited", false);		
		// Wrapped as unmodifiable, so a put on the shared defaults throws
		// UnsupportedOperationException.
		defaults = Collections.unmodifiableMap(map);
	}
}
