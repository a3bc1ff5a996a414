package com.ixmeno.lib.gui.common;

/**
 * An activity that edits the user's own review of a spot.
 */
public interface IMyReviewActivity
{
	boolean hasRoutingManager();

	void setSpotType(int nType);
}
