import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Asks the system about open files and processes: <code>/proc/*&#47;fd</code> for a file another
 * process holds open for writing, <code>ProcessHandle</code> for a process.
 */
class DllWrapper {

	/**
	 * Whether a process other than this program has the file open for writing, as the capture
	 * engine has while it records into it. This program's own handles (a download reading the
	 * file) are left out.
	 */
	public boolean isFileOpen(String path) {
		String realPath = path;
		try {
			// Descriptor links point at the resolved path, so symbolic links are resolved before
			// comparing; the given path is compared too.
			realPath = new File(path).toPath().toRealPath().toString();
		}
		catch (IOException e) {
			// A file that does not exist is not open.
			return false;
		}
		// This program's own descriptors, such as a download reading the file, are skipped.
		String ownPid = Long.toString(ProcessHandle.current().pid());
		// The glob keeps only the numeric process directories.
		try (DirectoryStream<Path> processes = Files.newDirectoryStream(Paths.get("/proc"), "[0-9]*")) {
			for (Path process : processes) {
				if (process.getFileName().toString().equals(ownPid)) {
					continue;
				}
				try (DirectoryStream<Path> fds = Files.newDirectoryStream(process.resolve("fd"))) {
					for (Path fd : fds) {
						try {
							String target = Files.readSymbolicLink(fd).toString();
							if (target.equals(realPath) || target.equals(path)) {
								// The access mode in the octal flags is 1 or 2 for a descriptor open for writing.
								for (String line : Files.readAllLines(process.resolve("fdinfo").resolve(fd.getFileName()))) {
									// Flags "0100002" read as octal give 2 for the mode bits, so
									// the file is open for writing; 0 means read-only.
									if (line.startsWith("flags:") && (Integer.parseInt(line.substring(6).trim(), 8) & 3) != 0) {
										return true;
									}
								}
							}
						}
						catch (IOException e) {
							// The descriptor closed meanwhile.
						}
					}
				}
				catch (IOException | SecurityException e) {
					// Another user's process, or one that ended meanwhile.
				}
			}
		}
		catch (IOException e) {
			DVScheduler.log("Error reading /proc: " + e);
		}
		// Also false where /proc cannot be read.
		return false;
	}

	public boolean isProcessRunning(long pid) {
		// False when no process has that id.
		return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
	}

	/**
	 * Asks the process to end.
	 * @return <code>false</code> when there is no such process or it cannot be stopped.
	 */
	public boolean stopProcess(long pid) {
		// True only means the request to end was made; the process may still be running afterward.
		return ProcessHandle.of(pid).map(ProcessHandle::destroy).orElse(false);
	}
}
