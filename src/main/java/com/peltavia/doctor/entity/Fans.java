/*
 * Plain public-field record for one fan entry, with no behavior.
 */
package com.peltavia.doctor.entity;

public class Fans {
	public String nickname;
	public String signature;
	public long time;
	public String snapshot;
}
