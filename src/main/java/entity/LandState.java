/*
 * Plain holder of one login reply, with every value kept as the raw string the reply carried and
 * null until its setter runs. Only status and nickname can be read back through this class; all
 * the other fields are write-only here.
 */
package entity;

/**
 * 登陆结果：服务器登陆回复的各字段，由 JsonAnalyze 填入。
 */
public class LandState {
	/**
	 * Top-level reply values; the second group below mirrors the fields of the nested query
	 * object.
	 */
	private String status, uuid, user_id, nickname, connection_mode;
	// query 对象里的字段
	private String id, install_status, email, address, note, feedback, img_num, img_str1,
			img_str2, img_str3, img_str4, img_str5, date, orderNum, workerPhone, workerName,
			orderStatus, charge, province, city, time, timeVal, orderStatusShow;

	/**
	 * Returns the status text as stored, with no parsing, so it is null if setStatus never ran.
	 */
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	/**
	 * Null until setNickname runs.
	 */
	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setConnection_mode(String connection_mode) {
		this.connection_mode = connection_mode;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setInstall_status(String install_status) {
		this.install_status = install_status;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setFeedback(String feedback) {
		this.feedback = feedback;
	}

	/**
	 * img_num and the five img_str slots are stored independently; nothing here ties the count to
	 * how many slots are filled.
	 */
	public void setImg_num(String img_num) {
		this.img_num = img_num;
	}

	public void setImg_str1(String img_str1) {
		this.img_str1 = img_str1;
	}

	public void setImg_str2(String img_str2) {
		this.img_str2 = img_str2;
	}

	public void setImg_str3(String img_str3) {
		this.img_str3 = img_str3;
	}

	public void setImg_str4(String img_str4) {
		this.img_str4 = img_str4;
	}

	public void setImg_str5(String img_str5) {
		this.img_str5 = img_str5;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setOrderNum(String orderNum) {
		this.orderNum = orderNum;
	}

	public void setWorkerPhone(String workerPhone) {
		this.workerPhone = workerPhone;
	}

	public void setWorkerName(String workerName) {
		this.workerName = workerName;
	}

	public void setOrderStatus(String orderStatus) {
		this.orderStatus = orderStatus;
	}

	public void setCharge(String charge) {
		this.charge = charge;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setTimeVal(String timeVal) {
		this.timeVal = timeVal;
	}

	public void setOrderStatusShow(String orderStatusShow) {
		this.orderStatusShow = orderStatusShow;
	}
}
