package model;

/**
 * One temporary password of a device: password id, the password, device id and the used flag
 * (1 = used).
 */
public class Password_Temp {
	String id;
	String password;
	String device_id;
	int used;

	public Password_Temp(String id, String password, String device_id, int used) {
		this.id = id;
		this.password = password;
		this.device_id = device_id;
		this.used = used;
	}

	public String getId() {
		return id;
	}

	public String getPassword() {
		return password;
	}

	public String getDevice_id() {
		return device_id;
	}

	public int getUsed() {
		return used;
	}
}
