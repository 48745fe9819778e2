// Stand-in for the ad SDK's Ad type: the game's ads are not served here.
package com.google.ads;

public interface Ad {
	boolean isReady();
}
