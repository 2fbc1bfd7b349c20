class ThreadLock {
	public static ThreadLock getInstance() { return null; /* SKELETON */ }
	public void lockLoadGuide() { }
	public void unlockLoadGuide() { }
	public boolean tryLock() { return false; }
	public void unlock() { }
}
