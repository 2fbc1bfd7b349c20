import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Runs one external command on its own thread, after an optional delay counted down in whole
 * seconds. Output is gathered into m_out, and other threads can poll isFinished and isDelaying.
 */
public class CommandWaitThread
	implements Runnable
{
	private String m_command = "";

	private int m_delay = 0;

	private Process m_process = null;

	private boolean m_bFinished = false;

	private boolean m_bDelaying = false;

	private String m_charset = "";

	private StringBuffer m_out = new StringBuffer();

	private StringBuffer m_log = new StringBuffer();

	private Integer m_exitCode = null;

	private boolean m_bRunAsUser = false;

	private boolean m_bStopProcess = false;

	public CommandWaitThread(String command, int delay, String charset, boolean bRunAsUser)
	{
		m_command = command;
		m_delay = delay;
		m_charset = charset;
		m_bDelaying = (m_delay > 0);
		m_bRunAsUser = bRunAsUser;

		m_log.append(m_command);
		m_log.append("\n\n");
	}

	public void log(String s)
	{
		m_log.append(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
		m_log.append(": ");
		m_log.append(s);
		m_log.append('\n');

		DVScheduler.log(s + " (" + m_command + ")");
	}

	public String getLog()
	{
		return m_log.toString();
	}

	public boolean isFinished()
	{
		return m_bFinished;
	}

	public boolean isDelaying()
	{
		return m_bDelaying;
	}

	public StringBuffer getInputStream()
	{
		return m_out;
	}

	public String getInputStreamString()
	{
		return m_out.toString();
	}

	public String getInputStreamHtml()
	{
		return HtmlEncoder.encode2(m_out.toString());
	}

	public Integer getExitCode()
	{
		return m_exitCode;
	}

	/**
	 * In the run-as-user path, only a flag is set here. A stop during the delay keeps the command
	 * from starting; later, the run loop notices it within its 2-second poll and stops the process
	 * itself. m_bFinished is not set until that loop ends.
	 */
	public void stop()
	{
		if (m_bRunAsUser)
		{
			m_bStopProcess = true;
		}
		else
		{
			try
			{
				if (m_process != null)
				{
					m_process.destroy();
				}
			}
			catch (Exception ex)
			{
			}

			m_bFinished = true;
		}
	}

	public int getDelay()
	{
		return m_delay;
	}

	public boolean isRunAsUser()
	{
		return m_bRunAsUser;
	}

	// Writes the command to toOpen.txt and waits for the pid in openedFile.txt
	// windows only
	public long runCommandAsUser_Windows(String toProcess)
	{
		DataStore store = DataStore.getInstance();
		// The lock serialises access to the shared toOpen.txt/openedFile.txt exchange, so two
		// commands cannot overwrite each other's request.
		store.m_lockDVSTray.lock();

		long pid = -1;
		File fileToProcess = null;
		File fileFromProcess = null;
		try
		{
			String folder = DataStore.m_osSaveFolder + "temp";
			File tempFolder = new File(folder);

			if (!tempFolder.exists())
			{
				tempFolder.mkdirs();
			}

			fileToProcess = new File(folder + File.separator + "toOpen.txt");

			// Open a file and write data to it
			try
			{
				FileOutputStream fos = new FileOutputStream(fileToProcess);
				fos.write(toProcess.getBytes("UTF-8"));
				fos.close();
			}
			catch (Exception ex)
			{
				log("Error writing " + fileToProcess.getAbsolutePath() + " : " + ex.toString());
				return -1;
			}

			// Wait for DVSTray.exe to signal us
			// open a file, read the pid and close the file
			int count = 0;
			while (true)
			{
				// Wait up to 30 seconds
				if (count++ >= 300)
				{
					break;
				}

				// Once the request file has disappeared, the pid is expected in openedFile.txt. A
				// missing or unreadable reply returns -1 at once without waiting any longer.
				if (!fileToProcess.exists())
				{
					BufferedReader br = null;
					fileFromProcess = null;
					try
					{
						fileFromProcess = new File(folder + File.separator + "openedFile.txt");
						br = new BufferedReader(new FileReader(fileFromProcess));
						String line = br.readLine();
						pid = Long.parseLong(line);
						br.close();
						fileFromProcess.delete();
						return pid;
					}
					catch (Exception exReading)
					{
						exReading.printStackTrace();
						if (br != null)
							br.close();

						if (fileFromProcess != null)
							fileFromProcess.delete();

						return -1;
					}
				}
				else
				{
					try
					{
						Thread.sleep(100);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}

			log("Timed out run as user");
			fileToProcess.delete();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			store.m_lockDVSTray.unlock();
		}

		return -1;
	}

	public void run()
	{
		try
		{
			// Delay if necessary
			if (m_delay > 0)
			{
				log("Delaying for " + m_delay + " seconds before running command");

				while (m_delay > 0)
				{
					Thread.sleep(1000);
					m_delay--;
				}
			}

			// Don't run if the thread has been stopped by another thread
			if (!m_bFinished && !m_bStopProcess)
			{
				if (m_bRunAsUser && !DVScheduler.m_bNormalRun)
				{
					log("Running command as user");
					long pid = runCommandAsUser_Windows(m_command);
					m_bDelaying = false;
					if (pid > 0)
					{
						DllWrapper dll = new DllWrapper();
						// Wait for the process to finish
						while (dll.isProcessRunning(pid))
						{
							if (m_bStopProcess)
							{
								dll.stopProcess(pid);
								m_bStopProcess = false;
							}

							Thread.sleep(2000);
						}
					}
				}
				else
				{
					log("Running command");
					m_process = new ProcessBuilder(Formatter.parseCommand(m_command)).redirectErrorStream(true).start();
					// Output is drained on a separate thread so the process cannot block on a full
					// pipe while waitFor is waiting. stderr is merged into that stream.
					ProcessInputReaderThread reader = new ProcessInputReaderThread(m_process.getInputStream(), m_out, m_charset);
					m_bDelaying = false;
					m_exitCode = m_process.waitFor();
					// The output still in the pipe is read before the command counts as finished; a
					// child left running with the pipe open is not waited for beyond a few seconds.
					reader.m_thread.join(5000);
					log("External app exited with code: " + m_exitCode);
				}
			}

			log("Finished command");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		m_bDelaying = false;
		m_bFinished = true;
	}

	private class ProcessInputReaderThread
		implements Runnable
	{
		InputStream stream = null;

		StringBuffer m_data = null;

		String m_charset = "";

		Thread m_thread = null;

		public ProcessInputReaderThread(InputStream stream, StringBuffer data, String charset)
		{
			this.stream = stream;
			m_data = data;
			m_charset = charset;

			m_thread = new Thread(Thread.currentThread().getThreadGroup(), this, getClass().getName());
			m_thread.start();
		}

		public void run()
		{
			try
			{
				// An empty charset falls back to the platform default encoding.
				BufferedReader reader = new BufferedReader(
					(m_charset.isEmpty()) ?
					new InputStreamReader(stream) :
					new InputStreamReader(stream, m_charset));
				int c;
				while ((c = reader.read()) != -1)
				{
					m_data.append((char)c);
				}
				reader.close();
			}
			catch (Exception ex)
			{
				log("Error reading the command's output: " + ex);
			}
		}
    }
}
