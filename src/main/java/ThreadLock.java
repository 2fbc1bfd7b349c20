import java.util.concurrent.locks.ReentrantLock;

/**
 * The program-wide locks: one over the store of running captures, one over loading the guide.
 */
class ThreadLock {

	/**
	 * Created once when the class loads; every caller shares these two locks.
	 */
	private static final ThreadLock m_instance = new ThreadLock();

	private final ReentrantLock m_lock = new ReentrantLock();
	private final ReentrantLock m_lockLoadGuide = new ReentrantLock();

	private ThreadLock() {
	}

	public static ThreadLock getInstance() {
		return m_instance;
	}

	/**
	 * Takes the store lock when it is free, without waiting.
	 * @return <code>true</code> when the lock was taken; the caller must then unlock.
	 */
	public boolean tryLock() {
		// Reentrant: the holding thread gets true again and must unlock once per success.
		return m_lock.tryLock();
	}

	public void unlock() {
		m_lock.unlock();
	}

	/**
	 * Waits until no other guide load runs.
	 */
	public void lockLoadGuide() {
		// Blocks until free; pair each call with unlockLoadGuide, and only the holding thread may
		// unlock.
		m_lockLoadGuide.lock();
	}

	public void unlockLoadGuide() {
		m_lockLoadGuide.unlock();
	}
}
