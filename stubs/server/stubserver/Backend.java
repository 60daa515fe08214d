// Stand-in server for this app (not the real backend): the app's one encrypted API call and the
// patients' side of a consultation, answered from real state that starts from stubs/seed.json.
// Times in the seed are minutes from the server's start (negative: in the past).
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves the doctor app's encrypted API and the patients' side of a consultation from one
 * in-memory JSON tree read from the seed file; the constructor turns the seed's minute offsets
 * into absolute milliseconds. handleEncrypted decrypts the Base64 AES/ECB body and routes
 * "method_requestType" through call. call answers the look-ups, sign-up, login, password reset and
 * app start itself, and passes any other name to callAsDoctor only once the token matches a
 * doctor. The reply is encrypted as {errorCode, message, value}, and a Refusal becomes its code
 * and message. The patient entry point creates, withdraws or starts consultations and sends chats,
 * handing each as a message to relay.deliver. Consultation status goes 1 (applied), 2 (in
 * progress), 3 (closed), or 0 (refused or withdrawn). The entry points are synchronized on the
 * instance because they share the tree, codes, upload tokens and id counter as plain state.
 * Uploaded and chat files sit in a concurrent map that file reads without locking.
 */
public class Backend {
	/** The protocol's AES key (the app's HttpInterface.KEY). */
	static final String KEY = "AES_KEY_16_BYTES";
	static final String PAY_RULES = "<html><head><meta charset=\"utf-8\"><title>收入规则</title></head><body>"
			+ "<h3>收入规则</h3><p>患者付费咨询结束后，咨询费用计入医生收入。</p><p>诊所诊疗收入按实际诊疗记入。</p>"
			+ "<p>每月收入可申请提现。</p></body></html>";
	private static final String[] SET_TYPES = { "7", "8", "10", "11", "12" };

	final ImRelay relay = new ImRelay();
	private final JSONObject data;
	private final Map<String, String> codes = new HashMap<>();
	private final Map<String, String> uploadTokens = new HashMap<>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private final Random random = new SecureRandom();
	private int nextId = 1000;

	static class Refusal extends Exception {
		final int code;

		Refusal(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	public Backend(String seedPath) throws Exception {
		data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
		long now = System.currentTimeMillis();
		for (String list : new String[] { "consultations", "plans", "fans", "income" }) {
			for (Object o : data.getJSONArray(list)) {
				JSONObject item = (JSONObject) o;
				for (String field : new String[] { "createtime", "starttime", "endtime", "time" }) {
					if (item.containsKey(field)) {
						item.put(field, now + item.getLongValue(field) * 60000);
					}
				}
			}
		}
	}

	// ---------------------------------------------------------------- the encrypted API

	synchronized String handleEncrypted(String body) {
		JSONObject response = new JSONObject(true);
		try {
			JSONObject request = JSON.parseObject(crypt(Cipher.DECRYPT_MODE, body));
			String name = request.getString("method") + "_" + request.getString("requestType");
			JSONObject params = request.getJSONObject("params");
			System.out.println("<- " + name + " " + params);
			Object value = call(name, request.getString("token"), params == null ? new JSONObject() : params,
					request.getString("clientVersion"));
			response.put("errorCode", 0);
			response.put("message", "");
			response.put("value", value);
		} catch (Refusal r) {
			System.out.println("-> refused " + r.code + " " + r.getMessage());
			response.put("errorCode", r.code);
			response.put("message", r.getMessage());
			response.put("value", null);
		}
		return crypt(Cipher.ENCRYPT_MODE, JSON.toJSONString(response, SerializerFeature.WriteMapNullValue));
	}

	static String crypt(int mode, String text) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
			if (mode == Cipher.ENCRYPT_MODE) {
				return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
			}
			return new String(cipher.doFinal(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	private Object call(String name, String token, JSONObject p, String clientVersion) throws Refusal {
		switch (name) {
		case "commonQuery_sendValidateCode":
			return sendCode(p);
		case "doctorRegister_register":
			return register(p);
		case "doctorLogin_loginWithPush":
			return login(p);
		case "doctorOperator_resetPassword":
			return resetPassword(p);
		case "appStart_doctorAppStart":
			return appStart(token, clientVersion);
		case "commonQuery_findClinicLocation":
			return locations();
		case "commonQuery_findDoctorTitle":
			return wrapData(data.getJSONArray("titles"));
		case "hospitalQuery_findHospitalByLocation":
			return hospitals(p);
		case "hospitalQuery_findHospitalDepartments":
			return departments(p);
		case "commonQuery_findDeptSpeciality":
			return specialities(p);
		default:
			JSONObject me = doctorByToken(token);
			if (me == null) {
				throw new Refusal(1008, "登录已过期，请重新登录");
			}
			return callAsDoctor(name, me, p);
		}
	}

	private Object callAsDoctor(String name, JSONObject me, JSONObject p) throws Refusal {
		switch (name) {
		case "doctorLogin_logout":
			me.remove("token");
			return null;
		case "doctorOperator_bindPush":
			for (String k : new String[] { "pushChannelId", "pushUserId", "pushAppId" }) {
				me.put(k, p.getString(k));
			}
			return null;
		case "doctorOperator_changePassword":
			if (!me.getString("password").equals(p.getString("oldPassWord"))) {
				throw new Refusal(1, "原密码错误");
			}
			me.put("password", p.getString("newPassWord"));
			return null;
		case "doctorOperator_changePhone":
			return changePhone(me, p);
		case "doctorOperator_updateInfo": {
			JSONObject department = realDepartment(p.getIntValue("departmentId"));
			if (department == null || byId(data.getJSONArray("hospitals"), p.getString("hospitalId")) == null) {
				throw new Refusal(1, "请选择医院和科室");
			}
			for (String k : new String[] { "name", "hospitalId", "departmentId", "titleId", "departmentPhone", "sex",
					"description", "experience", "specialityId" }) {
				me.put(k, p.get(k));
			}
			me.put("departmentId", department.getIntValue("id"));
			me.put("fillStep", 2);
			return null;
		}
		case "doctorOperator_updateImageInfo":
			for (String k : new String[] { "badgeImage", "certificates", "appointmentImage", "titleImage", "snapshot" }) {
				if (p.containsKey(k)) {
					me.put(k, p.getString(k));
				}
			}
			me.put("fillStep", 3);
			if (me.getIntValue("state") == 2) {
				me.put("state", 0);
			}
			return null;
		case "doctorOperator_updateInfo2":
			for (String k : new String[] { "snapshot", "hospitalId", "description", "specialityId" }) {
				if (p.containsKey(k)) {
					me.put(k, p.get(k));
				}
			}
			return null;
		case "treatQuery_doctorInfo":
			return doctorInfo(me);
		case "commonQuery_uploadToken": {
			String uploadToken = "up-" + Long.toHexString(random.nextLong());
			uploadTokens.put(uploadToken, p.getString("key"));
			JSONObject value = new JSONObject();
			value.put("uploadToken", uploadToken);
			return value;
		}
		case "consultQuery_findConsultByDoctor":
			return consults(me, p);
		case "consultOperate_updateDoctorIsReceive":
			me.put("isReceiveConsult", p.getIntValue("isReceiveConsult"));
			return null;
		case "consultOperate_updateConsultIsAccept":
			return accept(me, p);
		case "consultOperate_updateConsultClose":
			return close(me, p);
		case "consultOperate_updateConsultDeleteByDoctor":
			for (String id : p.getString("consultId").split(",")) {
				JSONObject c = consult(me, id.trim());
				if (c != null && c.getIntValue("status") == 3) {
					c.put("deletedByDoctor", true);
				}
			}
			return null;
		case "consultOperate_addAskTreatmentPlan":
		case "consultOperate_modifyAskTreatmentPlan":
			return savePlan(me, p);
		case "consultOperate_findAskTreatmentPlans":
			return plans(me, p);
		case "consultOperate_deleteAskTreatmentPlans":
			JSONArray ids = p.getJSONArray("askTreatmentPlanId");
			data.getJSONArray("plans").removeIf(o -> mine(me, (JSONObject) o) && ids.contains(((JSONObject) o).getString("id")));
			return null;
		case "userRelation_findFansList":
			return page(filter("fans", o -> mine(me, o), "time", true), p);
		case "treatQuery_findDoctorServiceDetail":
			return serviceDetail(me);
		case "consultOperate_updateDoctorOnlineaskPrice":
			if (p.getIntValue("onlineaskPrice") < 0) {
				throw new Refusal(1, "价格不能小于0");
			}
			me.put("onlineaskPrice", p.getIntValue("onlineaskPrice"));
			return null;
		case "treatQuery_findDoctorIncomeInfo":
			return incomeInfo(me, p);
		case "treatQuery_findDoctorIncomeDetail":
			return page(filter("income", o -> mine(me, o), "time", true), p);
		case "commonQuery_feedback":
			System.out.println("feedback from doctor " + me.getString("doctorId") + ": " + p.getString("content"));
			return null;
		case "doctorOperator_updateMessageSetInfo":
			messageSet(me).put(p.getString("type"), p.getIntValue("option"));
			return null;
		default:
			throw new Refusal(1, "未知的请求：" + name);
		}
	}

	// ---------------------------------------------------------------- accounts

	private Object sendCode(JSONObject p) throws Refusal {
		String phone = p.getString("phone");
		int type = p.getIntValue("validateCodeType");
		boolean registered = doctorByPhone(phone) != null;
		if ((type == 1 || type == 3) && registered) {
			throw new Refusal(1, "该手机号已注册");
		}
		if (type == 2 && !registered) {
			throw new Refusal(1, "该手机号未注册");
		}
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(phone + "_" + type, code);
		System.out.println("SMS " + phone + " type " + type + " code " + code);
		return null;
	}

	private void checkCode(String phone, int type, String code) throws Refusal {
		if (code == null || !code.equals(codes.get(phone + "_" + type))) {
			throw new Refusal(1, "验证码错误");
		}
		codes.remove(phone + "_" + type);
	}

	private Object register(JSONObject p) throws Refusal {
		String phone = p.getString("userName");
		if (doctorByPhone(phone) != null) {
			throw new Refusal(1, "该手机号已注册");
		}
		checkCode(phone, 1, p.getString("validationCode"));
		JSONObject doctor = new JSONObject();
		String id = String.valueOf(nextId++);
		doctor.put("doctorId", id);
		doctor.put("phone", phone);
		doctor.put("password", p.getString("passWord"));
		doctor.put("name", "");
		doctor.put("huanxinId", "doctor" + id);
		doctor.put("huanxinPwd", Long.toHexString(random.nextLong()));
		doctor.put("fillStep", 1);
		doctor.put("state", 0);
		doctor.put("isReceiveConsult", 0);
		doctor.put("onlineaskPrice", 0);
		data.getJSONArray("doctors").add(doctor);
		return user(doctor, newToken(doctor));
	}

	private Object login(JSONObject p) throws Refusal {
		JSONObject doctor = doctorByPhone(p.getString("userName"));
		if (doctor == null || !doctor.getString("password").equals(p.getString("passWord"))) {
			throw new Refusal(1, "用户名或密码错误");
		}
		for (String k : new String[] { "pushChannelId", "pushUserId", "pushAppId" }) {
			doctor.put(k, p.getString(k));
		}
		return user(doctor, newToken(doctor));
	}

	private JSONObject user(JSONObject doctor, String token) {
		JSONObject user = new JSONObject();
		user.put("token", token);
		for (String k : new String[] { "doctorId", "huanxinId", "huanxinPwd", "name", "phone", "isReceiveConsult",
				"fillStep", "state" }) {
			user.put(k, doctor.get(k));
		}
		user.put("snapshot", url(doctor.getString("snapshot")));
		user.put("messageSetInfo", messageSetInfo(doctor));
		return user;
	}

	private String newToken(JSONObject doctor) {
		String token = "tk-" + Long.toHexString(random.nextLong());
		doctor.put("token", token);
		return token;
	}

	private Object resetPassword(JSONObject p) throws Refusal {
		String phone = p.getString("userName");
		JSONObject doctor = doctorByPhone(phone);
		if (doctor == null) {
			throw new Refusal(1, "该手机号未注册");
		}
		checkCode(phone, 2, p.getString("validationCode"));
		doctor.put("password", p.getString("passWord"));
		doctor.remove("token");
		return null;
	}

	private Object changePhone(JSONObject me, JSONObject p) throws Refusal {
		String newPhone = p.getString("newPhone");
		if (!me.getString("phone").equals(p.getString("oldPhone"))) {
			throw new Refusal(1, "原手机号不正确");
		}
		if (!me.getString("password").equals(p.getString("passWord"))) {
			throw new Refusal(1, "密码错误");
		}
		if (doctorByPhone(newPhone) != null) {
			throw new Refusal(1, "该手机号已注册");
		}
		checkCode(newPhone, 3, p.getString("validationCode"));
		me.put("phone", newPhone);
		return null;
	}

	private Object appStart(String token, String clientVersion) {
		JSONObject value = new JSONObject();
		JSONObject me = doctorByToken(token);
		if (me == null) {
			value.put("userErrorCode", 1008);
			return value;
		}
		value.put("userErrorCode", 0);
		value.put("fillStep", me.getIntValue("fillStep"));
		value.put("state", me.getIntValue("state"));
		value.put("messageSetInfo", messageSetInfo(me));
		String latest = System.getProperty("stub.latestVersion", data.getString("latestVersion"));
		boolean updatable = latest != null && clientVersion != null && latest.compareTo(clientVersion) > 0;
		value.put("updatable", updatable);
		value.put("url", updatable ? data.getString("updateUrl") : "");
		return value;
	}

	private JSONObject messageSet(JSONObject doctor) {
		JSONObject set = doctor.getJSONObject("messageSet");
		if (set == null) {
			set = new JSONObject();
			for (String type : SET_TYPES) {
				set.put(type, type.equals("12") ? 0 : 1);
			}
			doctor.put("messageSet", set);
		}
		return set;
	}

	private String messageSetInfo(JSONObject doctor) {
		JSONArray info = new JSONArray();
		for (Map.Entry<String, Object> e : messageSet(doctor).entrySet()) {
			JSONObject item = new JSONObject();
			item.put("type", Integer.parseInt(e.getKey()));
			item.put("option", e.getValue());
			info.add(item);
		}
		return info.toJSONString();
	}

	private Object doctorInfo(JSONObject me) {
		JSONObject info = new JSONObject();
		for (String k : new String[] { "name", "phone", "experience", "departmentId", "description" }) {
			info.put(k, me.get(k));
		}
		info.put("tel", me.getString("departmentPhone"));
		for (String k : new String[] { "snapshot", "badgeImage", "certificates", "appointmentImage", "titleImage" }) {
			info.put(k, url(me.getString(k)));
		}
		JSONObject hospital = byId(data.getJSONArray("hospitals"), me.getString("hospitalId"));
		info.put("hospital", hospital == null ? "" : hospital.getString("name"));
		JSONObject title = byId(data.getJSONArray("titles"), me.getString("titleId"));
		info.put("titleName", title == null ? "" : title.getString("name"));
		JSONObject department = byId(data.getJSONArray("departments"), me.getString("departmentId"));
		info.put("departmentName", department == null ? "" : department.getString("name"));
		List<String> names = new ArrayList<>();
		JSONArray chosen = me.getJSONArray("specialityId");
		for (Object d : data.getJSONArray("departments")) {
			for (Object s : ((JSONObject) d).getJSONArray("specialities")) {
				if (chosen != null && chosen.contains(((JSONObject) s).getIntValue("id"))) {
					names.add(((JSONObject) s).getString("name"));
				}
			}
		}
		info.put("specialitys", String.join(",", names));
		info.put("serNum", filter("consultations", c -> mine(me, c) && c.getIntValue("status") >= 2, null, false).size());
		info.put("fansCount", filter("fans", f -> mine(me, f), null, false).size());
		info.put("clinicNum", filter("plans", f -> mine(me, f), null, false).size());
		int total = 0;
		for (JSONObject income : filter("income", i -> mine(me, i), null, false)) {
			total += income.getIntValue("amount");
		}
		info.put("totalAmount", total);
		return info;
	}

	// ---------------------------------------------------------------- look-ups

	private Object locations() {
		JSONArray result = new JSONArray();
		JSONObject all = new JSONObject();
		all.put("data", idName(-1, "全部城市"));
		all.put("children", new JSONArray());
		result.add(all);
		for (Object o : data.getJSONArray("locations")) {
			JSONObject province = (JSONObject) o;
			JSONObject item = new JSONObject();
			item.put("data", idName(province.getIntValue("id"), province.getString("name")));
			JSONArray children = wrapData(province.getJSONArray("children"));
			JSONObject whole = new JSONObject();
			whole.put("data", idName(province.getIntValue("id"), "不限"));
			children.add(0, whole);
			item.put("children", children);
			result.add(item);
		}
		return result;
	}

	private JSONArray wrapData(JSONArray list) {
		JSONArray result = new JSONArray();
		for (Object o : list) {
			JSONObject item = new JSONObject();
			item.put("data", idName(((JSONObject) o).getIntValue("id"), ((JSONObject) o).getString("name")));
			result.add(item);
		}
		return result;
	}

	private Object hospitals(JSONObject p) {
		int location = p.getIntValue("locationId");
		List<JSONObject> found = new ArrayList<>();
		for (Object o : data.getJSONArray("hospitals")) {
			JSONObject h = (JSONObject) o;
			if (location == -1 || h.getIntValue("locationId") == location || province(h.getIntValue("locationId")) == location) {
				found.add(idName(h.getIntValue("id"), h.getString("name")));
			}
		}
		return page(found, p);
	}

	private int province(int city) {
		for (Object o : data.getJSONArray("locations")) {
			if (byId(((JSONObject) o).getJSONArray("children"), String.valueOf(city)) != null) {
				return ((JSONObject) o).getIntValue("id");
			}
		}
		return 0;
	}

	/** Each hospital has every department, as id hospitalId * 100 + the department's id. */
	private Object departments(JSONObject p) {
		JSONArray found = new JSONArray();
		if (byId(data.getJSONArray("hospitals"), p.getString("hospitalId")) != null) {
			for (Object o : data.getJSONArray("departments")) {
				int id = ((JSONObject) o).getIntValue("id");
				JSONObject department = idName(p.getIntValue("hospitalId") * 100 + id, ((JSONObject) o).getString("name"));
				department.put("realDepartmentId", id);
				found.add(department);
			}
		}
		return found;
	}

	/** departmentId may be a hospital's department or the department it stands for. */
	private Object specialities(JSONObject p) {
		JSONObject department = realDepartment(p.getIntValue("departmentId"));
		return department == null ? new JSONArray() : department.getJSONArray("specialities");
	}

	private JSONObject realDepartment(int id) {
		return byId(data.getJSONArray("departments"), String.valueOf(id % 100));
	}

	// ---------------------------------------------------------------- consultations

	private Object consults(JSONObject me, JSONObject p) {
		int status = p.getIntValue("consultStatus");
		String name = p.getString("patinetName");
		List<JSONObject> found = filter("consultations", c -> mine(me, c) && c.getIntValue("status") == status
				&& !c.getBooleanValue("deletedByDoctor")
				&& (name == null || name.isEmpty() || patient(c.getString("userId")).getString("name").contains(name)),
				status == 1 ? "createtime" : status == 2 ? "starttime" : "endtime", true);
		List<JSONObject> items = new ArrayList<>();
		for (JSONObject c : found) {
			items.add(item(c));
		}
		return page(items, p);
	}

	/** A consultation as the app's ApplyListItem. */
	JSONObject item(JSONObject c) {
		JSONObject patient = patient(c.getString("userId"));
		JSONObject item = new JSONObject();
		for (String k : new String[] { "id", "huanxinMessageId", "doctorId", "userId", "accept", "amount", "starttime",
				"endtime", "createtime", "sumScore" }) {
			item.put(k, c.get(k));
		}
		item.put("orderStatus", c.get("status"));
		item.put("doctorName", doctor(c.getString("doctorId")).getString("name"));
		item.put("userHuanxinId", patient.getString("huanxinId"));
		item.put("patinetName", patient.getString("name"));
		item.put("snapshot", url(patient.getString("snapshot")));
		JSONObject profile = new JSONObject();
		for (String k : new String[] { "name", "sex", "age", "birth" }) {
			profile.put(k, patient.get(k));
		}
		profile.put("id", patient.get("id"));
		profile.put("ownerId", patient.get("id"));
		profile.put("remark", c.getString("remark"));
		profile.put("createtime", c.get("createtime"));
		item.put("profile", profile);
		return item;
	}

	private Object accept(JSONObject me, JSONObject p) throws Refusal {
		JSONObject c = consult(me, p.getString("consultId"));
		if (c == null || c.getIntValue("status") != 1) {
			throw new Refusal(1, "该申请已失效");
		}
		if (p.getIntValue("isAccept") == 1) {
			c.put("status", 2);
			c.put("accept", 1);
			c.put("starttime", System.currentTimeMillis());
		} else {
			c.put("status", 0);
			c.put("accept", 2);
		}
		return null;
	}

	private Object close(JSONObject me, JSONObject p) throws Refusal {
		JSONObject c = consult(me, p.getString("consultId"));
		if (c == null || c.getIntValue("status") != 2) {
			throw new Refusal(1, "该咨询已结束");
		}
		c.put("status", 3);
		c.put("endtime", System.currentTimeMillis());
		c.put("finishmemo", p.getString("finishmemo"));
		c.put("huanxinMessageId", p.getString("messageid"));
		if (c.getIntValue("amount") > 0) {
			JSONObject income = new JSONObject();
			income.put("doctorId", me.getString("doctorId"));
			income.put("time", System.currentTimeMillis());
			income.put("type", 2);
			income.put("amount", c.getIntValue("amount"));
			data.getJSONArray("income").add(income);
		}
		return null;
	}

	/** The patients' side: apply, withdraw, start, send. Answers {errorCode, message, value}. */
	synchronized String patient(String action, JSONObject p) {
		JSONObject response = new JSONObject(true);
		try {
			System.out.println("<- patient " + action + " " + p);
			response.put("value", patientAction(action, p));
			response.put("errorCode", 0);
			response.put("message", "");
		} catch (Refusal r) {
			response.put("errorCode", r.code);
			response.put("message", r.getMessage());
		}
		return response.toJSONString();
	}

	private Object patientAction(String action, JSONObject p) throws Refusal {
		if (action.equals("withdraw")) {
			JSONObject c = byId(data.getJSONArray("consultations"), p.getString("consultId"));
			if (c == null || c.getIntValue("status") != 1) {
				throw new Refusal(1, "该申请已失效");
			}
			c.put("status", 0);
			JSONObject ext = new JSONObject();
			ext.put("id", c.getString("id"));
			command(c, "7", ext);
			return item(c);
		}
		JSONObject doctor = doctor(p.getString("doctorId"));
		JSONObject patient = byId(data.getJSONArray("patients"), p.getString("patientId"));
		if (doctor == null || patient == null) {
			throw new Refusal(1, "参数错误");
		}
		if (action.equals("send")) {
			return chat(patient, doctor, p);
		}
		if (!(action.equals("apply") || action.equals("start"))) {
			throw new Refusal(1, "参数错误");
		}
		if (action.equals("apply") && doctor.getIntValue("isReceiveConsult") != 1) {
			throw new Refusal(1, "医生暂不接受咨询");
		}
		JSONObject c = new JSONObject();
		c.put("id", String.valueOf(nextId++));
		c.put("doctorId", doctor.getString("doctorId"));
		c.put("userId", patient.getString("id"));
		c.put("remark", p.getString("remark"));
		c.put("amount", p.containsKey("amount") ? p.getIntValue("amount") : doctor.getIntValue("onlineaskPrice"));
		c.put("createtime", System.currentTimeMillis());
		c.put("status", action.equals("apply") ? 1 : 2);
		c.put("accept", action.equals("apply") ? 0 : 1);
		if (action.equals("start")) {
			c.put("starttime", System.currentTimeMillis());
		}
		data.getJSONArray("consultations").add(c);
		JSONObject item = item(c);
		JSONObject ext = new JSONObject();
		for (String k : new String[] { "id", "doctorId", "doctorName", "amount", "accept", "snapshot", "userHuanxinId" }) {
			ext.put(k, item.get(k));
		}
		ext.put("createtime", String.valueOf(c.getLongValue("createtime")));
		ext.put("starttime", String.valueOf(c.getLongValue("starttime")));
		JSONObject profile = item.getJSONObject("profile");
		profile.put("remark", String.valueOf(c.getString("remark")));
		ext.put("profile", profile);
		// 1: a paid application, 5: a free one, 6: a consultation that started
		command(c, action.equals("start") ? "6" : c.getIntValue("amount") > 0 ? "1" : "5", ext);
		return item;
	}

	/** A command message from the consultation's patient to its doctor. */
	private void command(JSONObject c, String action, JSONObject ext) {
		JSONObject body = new JSONObject();
		body.put("action", action);
		relay.deliver(message(patient(c.getString("userId")), doctor(c.getString("doctorId")), "CMD", body, ext));
	}

	/** A chat message from a patient: text, or a picture or voice given as Base64 in "file". */
	private Object chat(JSONObject patient, JSONObject doctor, JSONObject p) {
		String type = p.containsKey("type") ? p.getString("type") : "TXT";
		JSONObject body = new JSONObject();
		if (type.equals("TXT")) {
			body.put("text", p.getString("text"));
		} else {
			String name = UUID.randomUUID() + (type.equals("IMAGE") ? ".jpg" : ".amr");
			body.put("url", storeChatFile(name, Base64.getDecoder().decode(p.getString("file"))));
			body.put("name", name);
			body.put("seconds", p.getIntValue("length"));
		}
		JSONObject ext = new JSONObject();
		ext.put("fromNick", patient.getString("name"));
		JSONObject message = message(patient, doctor, type, body, ext);
		relay.deliver(message);
		return message;
	}

	private static JSONObject message(JSONObject patient, JSONObject doctor, String type, JSONObject body, JSONObject ext) {
		JSONObject message = new JSONObject();
		message.put("id", UUID.randomUUID().toString());
		message.put("from", patient.getString("huanxinId").toLowerCase());
		message.put("to", doctor.getString("huanxinId").toLowerCase());
		message.put("time", System.currentTimeMillis());
		message.put("type", type);
		message.put("body", body);
		message.put("attributes", ext);
		return message;
	}

	String storeChatFile(String name, byte[] file) {
		String key = "im/" + UUID.randomUUID() + "-" + name;
		files.put(key, file);
		return url(key);
	}

	/** The password of a doctor's chat id, null for an unknown id. */
	synchronized String chatPassword(String user) {
		for (Object o : data.getJSONArray("doctors")) {
			if (user.equalsIgnoreCase(((JSONObject) o).getString("huanxinId"))) {
				return ((JSONObject) o).getString("huanxinPwd");
			}
		}
		return null;
	}

	synchronized String patientChatId(String patientId) {
		JSONObject patient = patient(patientId);
		return patient == null ? null : patient.getString("huanxinId");
	}

	// ---------------------------------------------------------------- free-diagnosis slots

	private Object savePlan(JSONObject me, JSONObject p) throws Refusal {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long start, end;
		try {
			start = format.parse(p.getString("starttime")).getTime();
			end = format.parse(p.getString("endtime")).getTime();
		} catch (ParseException | NullPointerException e) {
			throw new Refusal(1, "时间格式错误");
		}
		if (end <= start) {
			throw new Refusal(1, "结束时间要晚于开始时间");
		}
		JSONObject plan;
		if (p.containsKey("askTreatmentPlanId")) {
			plan = byId(data.getJSONArray("plans"), p.getString("askTreatmentPlanId"));
			if (plan == null || !mine(me, plan) || state(plan) != 0) {
				throw new Refusal(1, "该义诊不能修改");
			}
		} else {
			if (filter("plans", o -> mine(me, o) && state(o) != 2, null, false).size() >= 5) {
				throw new Refusal(1, "最多只能添加5个义诊");
			}
			plan = new JSONObject();
			plan.put("id", String.valueOf(nextId++));
			plan.put("doctorId", me.getString("doctorId"));
			data.getJSONArray("plans").add(plan);
		}
		plan.put("starttime", start);
		plan.put("endtime", end);
		return null;
	}

	private static int state(JSONObject plan) {
		long now = System.currentTimeMillis();
		return now < plan.getLongValue("starttime") ? 0 : now < plan.getLongValue("endtime") ? 1 : 2;
	}

	private Object plans(JSONObject me, JSONObject p) throws Refusal {
		JSONArray states = p.getJSONArray("state");
		String date = p.getString("date");
		long[] day = null;
		if (date != null && !date.isEmpty()) {
			try {
				Calendar c = Calendar.getInstance();
				c.setTime(new SimpleDateFormat("yyyy-M-d").parse(date));
				long from = c.getTimeInMillis();
				c.add(Calendar.DAY_OF_MONTH, 1);
				day = new long[] { from, c.getTimeInMillis() };
			} catch (ParseException e) {
				throw new Refusal(1, "日期格式错误");
			}
		}
		long[] range = day;
		boolean past = states != null && states.contains(2);
		List<JSONObject> found = filter("plans", o -> mine(me, o) && (states == null || states.contains(state(o)))
				&& (range == null || (o.getLongValue("starttime") >= range[0] && o.getLongValue("starttime") < range[1])),
				"starttime", past);
		List<JSONObject> result = new ArrayList<>();
		for (JSONObject plan : found) {
			JSONObject item = new JSONObject();
			item.put("id", plan.getString("id"));
			item.put("starttime", plan.getLongValue("starttime"));
			item.put("endtime", plan.getLongValue("endtime"));
			item.put("state", state(plan));
			result.add(item);
		}
		return page(result, p);
	}

	// ---------------------------------------------------------------- me

	private Object serviceDetail(JSONObject me) {
		int paid = 0, paidSum = 0, paidScore = 0, free = 0, freeScore = 0, clinic = 0, clinicSum = 0, clinicScore = 0;
		for (JSONObject c : filter("consultations", o -> mine(me, o) && o.getIntValue("status") == 3, null, false)) {
			if (c.getIntValue("amount") > 0) {
				paid++;
				paidSum += c.getIntValue("amount");
				paidScore += c.getIntValue("sumScore");
			} else {
				free++;
				freeScore += c.getIntValue("sumScore");
			}
		}
		for (JSONObject i : filter("income", o -> mine(me, o) && o.getIntValue("type") == 1, null, false)) {
			clinic++;
			clinicSum += i.getIntValue("amount");
			clinicScore += i.getIntValue("sumScore");
		}
		JSONObject online = new JSONObject();
		online.put("onlineaskPrice", me.getIntValue("onlineaskPrice"));
		online.put("count", paid);
		online.put("sumAmount", paidSum);
		online.put("commentScore", paid == 0 ? 0 : Math.round((float) paidScore / paid));
		JSONObject offline = new JSONObject();
		offline.put("count", clinic);
		offline.put("sumAmount", clinicSum);
		offline.put("commentScore", clinic == 0 ? 0 : Math.round((float) clinicScore / clinic));
		JSONObject onlineFree = new JSONObject();
		onlineFree.put("count", free);
		onlineFree.put("commentScore", free == 0 ? 0 : Math.round((float) freeScore / free));
		JSONObject value = new JSONObject();
		value.put("onlineDianose", online);
		value.put("offlineTreate", offline);
		value.put("onlineDianoseFree", onlineFree);
		return value;
	}

	private Object incomeInfo(JSONObject me, JSONObject p) throws Refusal {
		Calendar month = Calendar.getInstance();
		try {
			month.setTime(new SimpleDateFormat("yyyy-M").parse(p.getString("date")));
		} catch (ParseException | NullPointerException e) {
			throw new Refusal(1, "日期格式错误");
		}
		int amount = 0, total = 0;
		Calendar when = Calendar.getInstance();
		for (JSONObject i : filter("income", o -> mine(me, o), null, false)) {
			when.setTimeInMillis(i.getLongValue("time"));
			total += i.getIntValue("amount");
			if (when.get(Calendar.YEAR) == month.get(Calendar.YEAR) && when.get(Calendar.MONTH) == month.get(Calendar.MONTH)) {
				amount += i.getIntValue("amount");
			}
		}
		JSONObject value = new JSONObject();
		value.put("amount", amount);
		value.put("totalAmount", total);
		value.put("cashAmount", me.getIntValue("cashAmount"));
		return value;
	}

	// ---------------------------------------------------------------- uploads and files

	/** Keeps the file when the token was issued for this key; the token is used up. */
	synchronized boolean store(String token, String key, byte[] file) {
		if (token == null || !key.equals(uploadTokens.get(token))) {
			return false;
		}
		uploadTokens.remove(token);
		files.put(key, file);
		System.out.println("stored " + key + " (" + file.length + " bytes)");
		return true;
	}

	byte[] file(String key) {
		return files.get(key);
	}

	static String url(String key) {
		return key == null || key.isEmpty() ? "" : StubServer.FILE_HOST + key;
	}

	// ---------------------------------------------------------------- helpers

	private JSONObject doctorByToken(String token) {
		return token == null || token.isEmpty() ? null : find("doctors", "token", token);
	}

	private JSONObject doctorByPhone(String phone) {
		return phone == null ? null : find("doctors", "phone", phone);
	}

	JSONObject doctor(String id) {
		return find("doctors", "doctorId", id);
	}

	JSONObject patient(String id) {
		return byId(data.getJSONArray("patients"), id);
	}

	private JSONObject consult(JSONObject me, String id) {
		JSONObject c = byId(data.getJSONArray("consultations"), id);
		return c != null && mine(me, c) ? c : null;
	}

	private static boolean mine(JSONObject me, JSONObject item) {
		return me.getString("doctorId").equals(item.getString("doctorId"));
	}

	private JSONObject find(String list, String field, String value) {
		for (Object o : data.getJSONArray(list)) {
			if (value != null && value.equals(((JSONObject) o).getString(field))) {
				return (JSONObject) o;
			}
		}
		return null;
	}

	private static JSONObject byId(JSONArray list, String id) {
		for (Object o : list) {
			if (id != null && id.equals(((JSONObject) o).getString("id"))) {
				return (JSONObject) o;
			}
		}
		return null;
	}

	private List<JSONObject> filter(String list, Predicate<JSONObject> test, String sortBy, boolean newestFirst) {
		List<JSONObject> found = new ArrayList<>();
		for (Object o : data.getJSONArray(list)) {
			if (test.test((JSONObject) o)) {
				found.add((JSONObject) o);
			}
		}
		if (sortBy != null) {
			Comparator<JSONObject> order = Comparator.comparingLong(o -> o.getLongValue(sortBy));
			found.sort(newestFirst ? order.reversed() : order);
		}
		return found;
	}

	private static List<JSONObject> page(List<JSONObject> list, JSONObject p) {
		int first = Math.max(0, p.getIntValue("firstResult"));
		int max = p.containsKey("maxResults") ? p.getIntValue("maxResults") : list.size();
		return new ArrayList<>(list.subList(Math.min(first, list.size()), Math.min(list.size(), first + max)));
	}

	private static JSONObject idName(int id, String name) {
		JSONObject o = new JSONObject(true);
		o.put("id", id);
		o.put("name", name);
		return o;
	}
}
