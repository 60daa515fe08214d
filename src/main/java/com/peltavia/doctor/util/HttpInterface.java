/*
 * Builds and sends the encrypted requests for the named API calls. RequestMethod pairs a service
 * name with an action; post fills a shared HttpRequest with the user's token, those two names and
 * the params, serializes it to JSON, AES-encrypts it with KEY and posts it as "body" to one
 * endpoint. HttpResponseHandler decrypts the replies with the same KEY. The client retries twice
 * with a 3000 ms timeout.
 */
package com.peltavia.doctor.util;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.peltavia.doctor.MyApplication;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Map;

public class HttpInterface {
	private static final AsyncHttpClient httpClient = new AsyncHttpClient();
	private static HttpRequest httpRequest;
	private static RequestParams param;
	/**
	 * Used both here to encrypt request bodies and in HttpResponseHandler to decrypt responses, so
	 * changing it affects both directions.
	 */
	public static final String KEY = "AES_KEY_16_BYTES";
	/**
	 * Most constant names read method_requestType, which toString rebuilds for the logs. Two do
	 * not: consultOperate_findDoctorServiceDetail sends requestType updateDoctorOnlineaskPrice,
	 * and income_rule holds a URL as its method with an empty requestType.
	 */
	public enum RequestMethod{
		commonQuery_uploadToken("commonQuery", "uploadToken"),
		//用户中心
		doctorLogin_loginWithPush("doctorLogin", "loginWithPush"),
		doctorLogin_logout("doctorLogin", "logout"),
		commonQuery_sendValidateCode("commonQuery", "sendValidateCode"),
		doctorRegister_register("doctorRegister", "register"),

		doctorOperator_resetPassword("doctorOperator", "resetPassword"),
		doctorOperator_changePassword("doctorOperator", "changePassword"),
		doctorOperator_changePhone("doctorOperator", "changePhone"),
		doctorOperator_updateInfo2("doctorOperator", "updateInfo2"),
		doctorOperator_updateInfo("doctorOperator", "updateInfo"),
		doctorOperator_updateImageInfo("doctorOperator", "updateImageInfo"),
		treatQuery_doctorInfo("treatQuery", "doctorInfo"),

		commonQuery_findClinicLocation("commonQuery", "findClinicLocation"),
		commonQuery_findDoctorTitle("commonQuery", "findDoctorTitle"),
		hospitalQuery_findHospitalByLocation("hospitalQuery", "findHospitalByLocation"),
		hospitalQuery_findHospitalDepartments("hospitalQuery", "findHospitalDepartments"),
		commonQuery_findDeptSpeciality("commonQuery", "findDeptSpeciality"),

		appStart_doctorAppStart("appStart", "doctorAppStart"),

        //申请单&&邀请单
		doctorOperator_bindPush("doctorOperator", "bindPush"),
		consultOperate_updateDoctorIsReceive("consultOperate", "updateDoctorIsReceive"),
		consultQuery_findPatientInfos("consultQuery", "findPatientInfos"),
		consultQuery_findConsultByDoctor("consultQuery", "findConsultByDoctor"),
		consultOperate_updateConsultIsAccept("consultOperate", "updateConsultIsAccept"),
		consultOperate_updateConsultClose("consultOperate", "updateConsultClose"),
		consultOperate_updateConsultDeleteByDoctor("consultOperate", "updateConsultDeleteByDoctor"),

        consultOperate_addAskTreatmentPlan("consultOperate", "addAskTreatmentPlan"),
		consultOperate_modifyAskTreatmentPlan("consultOperate", "modifyAskTreatmentPlan"),
		consultOperate_findAskTreatmentPlans("consultOperate", "findAskTreatmentPlans"),
		consultOperate_deleteAskTreatmentPlans("consultOperate", "deleteAskTreatmentPlans"),
        
        userRelation_findFansList("userRelation", "findFansList"),

		commonQuery_feedback("commonQuery", "feedback"),
		doctorOperator_updateMessageSetInfo("doctorOperator", "updateMessageSetInfo"),
		
        //支付
		treatQuery_findDoctorServiceDetail("treatQuery", "findDoctorServiceDetail"),
		treatQuery_findDoctorIncomeInfo("treatQuery", "findDoctorIncomeInfo"),
		treatQuery_findDoctorIncomeDetail("treatQuery", "findDoctorIncomeDetail"),
		consultOperate_findDoctorServiceDetail("consultOperate", "updateDoctorOnlineaskPrice"),
		income_rule("http://api.example/wechat/pages/tips/payrules.html", ""),
		
		//没啥用
		meishayong_kande("meishayong", "kande");
		private String method;
		private String requestType;
		private RequestMethod(String method , String requestType){
			this.method = method;
			this.requestType = requestType;
		}
		public String getMethod(){
			return method;
		}
		/**
		 * Private, yet post can still call it, because an enclosing class can reach its nested
		 * enum's private members.
		 */
		private String getRequestType(){
			return requestType;
		}
		@Override
		public String toString() {
			return method + "_" + requestType;
		}
		
	}
	static {
		httpClient.setMaxRetriesAndTimeout(2, 3000);
	}

	public static void get(String url, RequestParams params, AsyncHttpResponseHandler response) {
		httpClient.get(url, params, response);
	}

	public static void post(Context context, RequestMethod method, Map<String, Object> params, AsyncHttpResponseHandler responseHandler) {
		MyApplication app = (MyApplication) context.getApplicationContext();
		// Built once with the device fields; token, method, requestType and params are reassigned
		// on every call.
		if (httpRequest == null) {
			httpRequest = new HttpRequest(context);
		} 
		httpRequest.token = app.mUser.token;
		httpRequest.method = method.getMethod();
		httpRequest.requestType = method.getRequestType();
		httpRequest.params = params;
		String str = JSON.toJSONString(httpRequest);
		// Created lazily and reused, so each post replaces the single "body" entry.
		if (param == null) {
			param = new RequestParams();
		}
		try{
			// The plain JSON is put first and then replaced by the encrypted text; if Encrypt
			// throws, the plain JSON stays in place and is still posted.
			param.put("body", str);
			Util.e("***********************post*************************");
			Util.e("_info", method.toString() + "："+"http://api.example/adapter/api/requestEncrypt");
			// Logs only the parameter names, not their values.
			Util.e(method.toString() + "："+"params = " + (params == null ? null : params.keySet().toString()));
			param.put("body", ToolsAesCrypt.Encrypt(str, KEY));
		}catch (Exception e) {
			Util.printStackTrace(e);
		}
		// Runs even when the try block failed, because the catch only prints the stack trace.
		httpClient.post("http://api.example/adapter/api/requestEncrypt", param, responseHandler);
		Util.e("*********************end***************************");
	}
}
