/*
 * Plain holder for a consultation or booking list entry. The constructor always creates the nested
 * profile, and equality and hash use only id.
 */
package com.peltavia.doctor.ask;

/** 问诊或者预约列表项 */
public class ApplyListItem
{
	public String id,huanxinMessageId,userHuanxinId,snapshot,doctorId,doctorName,reserverProfileId,userId,patinetName;
	public int orderStatus,accept,amount;
	public long starttime,endtime,createtime;
	public float sumScore;
	public Profile profile;
	public boolean isChecked;
	
	public ApplyListItem()
	{
		profile = new Profile();
	}
	
	public String getProfileInfo(String split){
		// amount is in fen: 1999 shows as "¥19.99".
		return profile.name +split+profile.age+"岁"+split+"¥"+String.format("%.2f", (float)amount/100);
	}
	
	/**
	 * Inner, non-static class, so each Profile belongs to an ApplyListItem instance.
	 */
	public class Profile{
		public String id,ownerId,name,remark;
		public int sex,age;
		public long birth,createtime;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null) return false;
		if (getClass() != o.getClass()) return false;

		ApplyListItem that = (ApplyListItem) o;

		if (!id.equals(that.id)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : 0;
	}

}
