class EmailSenderThread implements Runnable {
	public void setSubject(String s) { /* SKELETON */ }
	public void setBody(String s) { }
	public void run() { }
}
