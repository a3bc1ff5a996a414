package com.ixmeno.lib.gui.common;

import com.ixmeno.lib.wifi.items.Point;

/**
 * An activity that opens the reviews and routes of its current point.
 */
public interface IReviewManagerActivity
{
	void openReviews();

	void openRoutes();

	Point getCurrentPoint();

	void openMyReview();
}
