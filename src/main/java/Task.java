/**
 * A named command from tasks.xml, run before or after a capture.
 */
class Task {

	private String m_name;
	private String m_command;
	private boolean m_bRunAsUser;

	/**
	 * Holds the command text as given; keywords in it are not replaced here.
	 */
	public Task(String name, String command, boolean bRunAsUser) {
		m_name = name;
		m_command = command;
		m_bRunAsUser = bRunAsUser;
	}

	public String getName() {
		return m_name;
	}

	public String getCommand() {
		return m_command;
	}

	public boolean isRunAsUser() {
		return m_bRunAsUser;
	}
}
