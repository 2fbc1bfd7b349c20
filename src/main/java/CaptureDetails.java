/*
 * Gathers the task's schedule item and capture file and the device's number, name and network
 * types, then prints one labelled line per fact to a UTF-8 text file. A missing capture file or an
 * empty first path means nothing is written, and any error is logged to the item instead of
 * thrown.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes a text file about a capture (item, device, channel, files, capture time) beside its first
 * capture file, named after the capture with ".txt". Capture.details "same, beginning" writes it
 * when the capture starts, "same, end" when it ends.
 */
class CaptureDetails {

	public void writeCaptureDetails(CaptureTask task, CaptureDevice device) {
		ScheduleItem item = task.getScheduleItem();
		CaptureFile captureFile = task.getCaptureFile();
		// Full paths are empty until keywords have been replaced, and without a first path there
		// is no folder to write into.
		if (captureFile == null || captureFile.getFullPath().isEmpty()) {
			return;
		}
		// getAbsoluteFile gives a relative path a parent folder; a capture named "news" gets
		// news.txt there.
		File folder = new File(captureFile.getFullPath()).getAbsoluteFile().getParentFile();
		File details = new File(folder, captureFile.getName() + ".txt");
		// Any value ending in "end" prints the elapsed time, and anything else prints the start
		// timestamp.
		boolean bAtEnd = DataStore.getInstance().getProperty("Capture.details", "same, end").endsWith("end");
		NumberFormat formatter = NumberFormat.getInstance();

		try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(details), StandardCharsets.UTF_8))) {
			out.println("Schedule : " + item.getDescription());
			out.println("Device : " + device.getNumber() + ". " + device.getName() + " - " + device.getNetworkType());
			Channel channel = item.getRunningChannel();
			if (channel != null) {
				out.println("Channel : " + channel.getName());
				out.println("Setting : " + channel.getSimilarDemodulatorSetting());
			}
			out.println("Capture Type : " + item.getCaptureCommandFile());
			for (int i = 0; i < captureFile.getFilenameCount(); i++) {
				File file = new File(captureFile.getFullPath(i));
				// Integer division makes whole kilobytes, so a 1500-byte file shows 1 KB.
				out.println("File : " + file.getPath() + (file.exists() ? " (" + formatter.format(file.length() / 1024) + " KB)" : " (doesn't exist)"));
			}
			if (bAtEnd) {
				out.println("Capture Time : " + formatter.format(task.getCaptureTime() / 1000) + " s");
			}
			else {
				out.println("Capture Started : " + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
			}
			item.log("Capture details written to " + details.getPath());
		}
		catch (Exception e) {
			// A failure such as an unwritable folder reaches only the item's log, never the
			// caller.
			item.log("Error writing capture details " + details.getPath() + ": " + e.getMessage());
		}
	}
}
