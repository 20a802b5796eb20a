package model;

import java.util.Date;

/**
 * One unlock record of a device: record id, event text, device id, time and event type.
 */
public class Record {
	long id;
	String event;
	String device_id;
	Date date;
	String event_type;

	public Record(long id, String event, String device_id, Date date) {
		this.id = id;
		this.event = event;
		this.device_id = device_id;
		this.date = date;
	}

	public long getId() {
		return id;
	}

	public String getEvent() {
		return event;
	}

	public String getDevice_id() {
		return device_id;
	}

	public Date getDate() {
		return date;
	}

	public String getEvent_type() {
		return event_type;
	}

	public void setEvent_type(String event_type) {
		this.event_type = event_type;
	}
}
