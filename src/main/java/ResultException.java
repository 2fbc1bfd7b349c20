/**
 * Carries a CaptureTask STATUS_ code out of a capture step.
 */
class ResultException extends Exception {

	private static final long serialVersionUID = 1L;

	private int m_result;

	public ResultException(int result) {
		// The message is the text CaptureTask.getStatus gives for the code.
		super(CaptureTask.getStatus(result));
		m_result = result;
	}

	public int getResult() {
		return m_result;
	}
}
