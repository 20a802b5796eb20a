package model;

/**
 * One key holder as the local database knows it: client id, nickname and email, plus the status
 * and type of its key on the device it was read for.
 */
public class Client {
	String id;
	String name;
	String email;
	String status;
	String type;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * The email names the client (the client table keeps one row per email), so the same person
	 * read for two devices, with another key status or type, is one client.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Client))
			return false;
		String e = ((Client) o).email;
		return email == null ? e == null : email.equals(e);
	}

	@Override
	public int hashCode() {
		return email == null ? 0 : email.hashCode();
	}
}
