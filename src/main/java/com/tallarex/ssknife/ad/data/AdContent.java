package com.tallarex.ssknife.ad.data;

/**
 * What selectAd found to show for the current ad. The layouts call isEmpty() on every field, so
 * "" means "none" and a field is only replaced when the ad has a value for it.
 */
public class AdContent {
	public String imageUrl = "";
	public String iconUrl = "";
	public String closeImageUrl = "";
}
