/*
 * Profile and session fields of the signed-in doctor, held as public fields and reset together by
 * clear.
 */
package com.peltavia.doctor.entity;

public class User {
	// 用户Id
	public String doctorId;
	// 用户名
	public String name;
	// 头像路径
	public String snapshot;
	// sessionId
	public String token;
	// 是否接受问答
	public int isReceiveConsult;
	// 点评是否通过状态
	public int state;
	// 填写诊所信息到的步骤
	public int fillStep;
	// 填写的手机号
	public String phone;
	// 环信Id
	public String huanxinId;
	// 环信密码
	public String huanxinPwd;
	// 账号绑定状态
	public int bindStatus;
	// 用户手机号
	public String userPhone;
	
	/**
	 * Resets every one of the twelve fields, strings to empty rather than null and ints to 0, so
	 * string fields stay non-null after clearing.
	 */
	public void clear(){
		userPhone = "";
		phone = "";
		doctorId = "";
		name = "";
		snapshot = "";
		token = "";
		huanxinId = "";
		huanxinPwd = "";
		bindStatus = 0;
		fillStep = 0;
		state = 0;
		isReceiveConsult = 0;
	}
}
