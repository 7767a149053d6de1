/*
 * Stand-in for the old ad SDK (an ad service, not rebuilt here): it only keeps what the game
 * asks of it, and fetches nothing.
 */
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {
    public static final String TEST_EMULATOR = "TEST_EMULATOR";

    private final Set<String> m_TestDevices = new HashSet<String>();

    public AdRequest addTestDevice(String device) {
        m_TestDevices.add(device);
        return this;
    }
}
