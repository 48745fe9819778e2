// Stand-in for the ad SDK's request: it carries nothing, since no ad server is asked.
package com.google.ads;

public class AdRequest {
	public enum ErrorCode { NO_FILL, NETWORK_ERROR, INTERNAL_ERROR, INVALID_REQUEST }
}
