package com.qualelia.ebds.api.pub;

/**
 * The state of the device, as last reported in its status bytes or set by a flash download.
 */
public enum State {
	Idling, Accepting, Escrow, Stacking, Stacked, Returning, Returned,
	Cheated, Rejected, Jammed, StackerFull, Failed,
	DownloadStart, Downloading, DownloadRestart
}
