package com.dortabex.center.ui.gatt;

import java.util.HashMap;
import java.util.Map;

/**
 * Template key names translated to the names the injector uses for the same key; a name without
 * an entry is sent as stored.
 */
public class GattKeyTable {

    public static final Map<String, String> keyMap = new HashMap<>();
}
