package com.tallarex.ssknife.ad.data;

/**
 * Raw screen coordinates of the last touch, serialised by Gson as {"a":..,"b":..,"c":..,"d":..}:
 * a, b = down x, y; c, d = up x, y.
 */
public class PositionData {
	public String a;
	public String b;
	public String c;
	public String d;
}
