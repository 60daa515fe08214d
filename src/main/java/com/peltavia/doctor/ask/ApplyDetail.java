/*
 * Holds one consultation's patient fields and an optional chat message. Equality and hash use only
 * huanxinId, so details with the same id match whatever else differs, and two null ids also match.
 */
package com.peltavia.doctor.ask;

import com.easemob.chat.EMMessage;

/** 就诊详情 */
public class ApplyDetail
{
	public int consultId, userAge;
	public String picture, sex, deptName, msgId, userName, huanxinId, customName, userId, applyTime;
	public EMMessage message;
	
	private StringBuilder sb;

	public ApplyDetail()
	{
		sb = new StringBuilder();
	}

	public ApplyDetail(EMMessage message)
	{
		this.message = message;
		sb = new StringBuilder();
	}

	public ApplyDetail(String userName)
	{
		this.userName = userName;
		sb = new StringBuilder();
	}

	public String getUserInfo(String lineMark)
	{
		// The builder is reused, so it is cleared first. With "|" the result reads like
		// "name|sex|30岁|dept", and null fields print as "null".
		sb.delete(0, sb.length());
		sb.append(userName).append(lineMark).append(sex).append(lineMark).append(userAge).append("岁").append(lineMark)
				.append(deptName);
		return sb.toString();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		ApplyDetail other = (ApplyDetail) obj;
		if (huanxinId == null)
		{
			if (other.huanxinId != null) return false;
		} else if (!huanxinId.equals(other.huanxinId)) return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		return (huanxinId == null) ? 0 : huanxinId.hashCode();
	}

	@Override
	public String toString()
	{
		return "ApplyDetail [picture=" + picture + ", sex=" + sex + ", deptName=" + deptName + ", msgId=" + msgId
				+ ", userAge=" + userAge + ", userName=" + userName + ", huanxinId=" + huanxinId + ", message="
				+ message + "]";
	}

}
