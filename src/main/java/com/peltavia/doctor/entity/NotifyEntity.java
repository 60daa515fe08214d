/*
 * Notification toggle; the three-argument constructor mirrors isChecked into option as 1 or 0, but
 * later changes to isChecked do not update option.
 */
package com.peltavia.doctor.entity;

public class NotifyEntity {
	public int type;
	public String name;
	public boolean isChecked;
	
	/** 0 不推送，1 推送 */
	public int option;
	
	
	
	public NotifyEntity() {
		super();
	}
	
	public NotifyEntity(int type, String name, boolean isChecked) {
		super();
		this.type = type;
		this.name = name;
		this.isChecked = isChecked;
		
		this.option = isChecked ? 1 : 0;
	}
}
