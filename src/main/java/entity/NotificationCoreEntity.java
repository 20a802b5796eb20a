/*
 * Holds one record's seven values as strings, each null until set. Device name, event, date and
 * device id can be read back, while password name, email and record id are only written here.
 */
package entity;

/**
 * 一条开锁记录(通知)，由 NotiFicationCoreAnalyze 从服务器的 records 数组填入。
 */
public class NotificationCoreEntity {
	private String device_name, password_name, event, date, email, device_id, record_id;

	public String getDevice_name() {
		return device_name;
	}

	public void setDevice_name(String device_name) {
		this.device_name = device_name;
	}

	public void setPassword_name(String password_name) {
		this.password_name = password_name;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	/**
	 * The date stays as the raw text given to setDate; nothing here parses it.
	 */
	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getDevice_id() {
		return device_id;
	}

	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}

	public void setRecord_id(String record_id) {
		this.record_id = record_id;
	}
}
