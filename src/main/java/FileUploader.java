/*
 * Serves a file as a raw HTTP response written to an output stream, choosing between two paths. If
 * open-checking is requested and the file is still being written, uploadFile_Lock streams it as it
 * grows, behind a bare 200 header, and polls until the writer closes it. Otherwise processRequest
 * answers conditional and byte-range requests with 200, 206, 304, 412 or 416, using the request
 * headers from the constructor's map. Both paths report progress by renaming the current thread
 * every five seconds, and a static flag turns each instance's answer into a 404 page.
 */
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

class FileUploader {

    // Variables.
    private OutputStream m_outStream;
    /**
     * Request header values keyed by exact header name; lookups are case-sensitive, so a key such
     * as "range" would not be found.
     */
    private Map<String, String> m_headers;
    /**
     * Static, so one call to setDisabled affects every FileUploader in the process.
     */
    private static boolean m_bDisabled = false;

    // HTTP
    private static final int DEFAULT_BUFFER_SIZE = 10240; // ..bytes = 10KB.
    /**
     * Added to the current time for the Expires header of cacheable responses.
     */
    private static final long DEFAULT_EXPIRE_TIME = 604800000L; // ..ms = 1 week.
    /**
     * Separator between the parts of a multipart/byteranges answer; each part opens with "--" plus
     * this text, and the body ends with "--" plus this text plus "--".
     */
    private static final String MULTIPART_BOUNDARY = "MULTIPART_BYTERANGES";
    private static final String SC_OK = "HTTP/1.1 200 OK";
    private static final String SC_PARTIAL_CONTENT = "HTTP/1.1 206 Partial Content";
    private static final String SC_NOT_MODIFIED = "HTTP/1.1 304 Not Modified";
    private static final String SC_PRECONDITION_FAILED = "HTTP/1.1 412 Precondition Failed";
    private static final String SC_REQUESTED_RANGE_NOT_SATISFIABLE = "HTTP/1.1 416 Request Range Not Satisfiable";

    //---------------------------------------------------------------------------

    FileUploader(OutputStream outStream, Map<String, String> headers) {
        m_outStream = outStream;
        m_headers = headers;
    }

    //---------------------------------------------------------------------------

    // Disable all http response
    public static void setDisabled(boolean bDisabled)
    {
        m_bDisabled = bDisabled;
    }

    /**
     * Entry point for both paths. With bCheckOpen false, or once the file is closed, it delegates
     * to processRequest so that the ETag, conditional and Range headers apply. A file still open
     * gets a plain HTTP/1.0 stream with no Content-Length, because its final size is not known
     * yet.
     */
    public void uploadFile_Lock(File file, boolean bCheckOpen, String contentDisposition, String contentType, String enc, boolean bCacheable) throws Exception
    {
        // The disabled answer ignores the file entirely and still writes to m_outStream, so the
        // caller always gets a response.
        if(m_bDisabled) {
            StringBuffer sb = new StringBuffer();

            sb.append("HTTP/1.0 404 Not Found\n");
            setHeader(sb, "Content-Type", "text/html");
            sb.append("\n");
            sb.append("<html><head><title>Not Found</title></head><body>Not Found</body></html>");

            m_outStream.write(sb.toString().getBytes("UTF-8"));
        }
        else {
            // isFileOpen is asked afresh on each call, so a file that closes between requests
            // switches to the ranged path.
            if (bCheckOpen && FileUploader.isFileOpen(file)) {
                final DataStore ds = DataStore.getInstance();
                CaptureTask captureTask = null;
                long startCaptureTime = -1, stopCaptureTime = -1;

                // tryLock does not wait. If the lock is busy, the capture times stay -1, and the
                // status loop retries the lookup at each five-second report until it succeeds.
                if (ThreadLock.getInstance().tryLock()) {
                    try {
                        // Allow.
                        captureTask = ds.getCaptureTask(file.getAbsolutePath());

                        if (captureTask != null) {
                            startCaptureTime = captureTask.getStartCaptureTime();

                            ScheduleItem si = captureTask.getScheduleItem();

                            // Converts the scheduled stop from wall-clock milliseconds to the
                            // System.nanoTime scale so setStatus can compare it with nanoTime.
                            // Example: a stop 600,000 ms ahead adds 600,000 × 1,000,000 = 6×10^11
                            // ns to the current nanoTime.
                            stopCaptureTime = System.nanoTime() + ((si.getStop().getTime() - new Date().getTime()) * 1000000);
                        }
                    } finally {
                        ThreadLock.getInstance().unlock();
                    }
                }

                FileInputStream fis = new FileInputStream(file);

                try {
                    byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];

                    int read = fis.read(buffer);

                    String originalName = Thread.currentThread().getName();

                    long lastTime = System.nanoTime();
                    long lastBytes = 0, totalBytes = 0;

                    // Build Response.
                    StringBuffer sb = new StringBuffer();

                    // Headers end with a single blank line and the body follows with no length, so
                    // the client reads until the stream ends.
                    sb.append("HTTP/1.0 200 OK\n");
                    setHeader(sb, "Content-Disposition", contentDisposition + HttpResponseServlet.getContentDispositionFilename(file.getName(), enc));

                    if (contentType != null && !contentType.isEmpty())
                        setHeader(sb, "Content-Type", contentType);

                    sb.append("\n");

                    m_outStream.write(sb.toString().getBytes("UTF-8"));

                    // End of file is not final while the file is open. A read of -1 makes the loop
                    // sleep one second and read again, and the loop leaves only when isFileOpen
                    // reports the file closed.
                    while (true) {
                        if (read > -1) {
                            m_outStream.write(buffer, 0, read);

                            totalBytes += read;

                            long now = System.nanoTime();
                            long statusInterval = 5000000000l;

                            if (now > lastTime + statusInterval) {
                                // The lookup is retried only while startCaptureTime is still -1,
                                // so once capture times are known they are kept for the rest of
                                // the transfer.
                                if (startCaptureTime == -1 && ThreadLock.getInstance().tryLock()) {
                                    try {
                                        // Allow.
                                        captureTask = ds.getCaptureTask(file.getAbsolutePath());

                                        if (captureTask != null) {
                                            startCaptureTime = captureTask.getStartCaptureTime();

                                            ScheduleItem si = captureTask.getScheduleItem();

                                            stopCaptureTime = System.nanoTime() + ((si.getStop().getTime() - new Date().getTime()) * 1000000);
                                        }
                                    } finally {
                                        ThreadLock.getInstance().unlock();
                                    }
                                }

                                setStatus(FileUploader.isFileOpen(file), originalName, lastBytes, totalBytes, file.length(), lastTime, now, startCaptureTime, stopCaptureTime);

                                // lastBytes and lastTime mark the start of the next interval, so the
                                // rate covers only the last interval.
                                lastBytes = totalBytes;
                                lastTime = now;
                            }

                            // Next bytes.
                            read = fis.read(buffer);
                        } else {
                            // Polling once per second bounds how quickly newly written bytes are
                            // forwarded to the client.
                            if (FileUploader.isFileOpen(file)) {
                                Thread.sleep(1000);

                                read = fis.read(buffer);
                            } else {
                                break;
                            }
                        }
                    }

                    // Read remaining.
                    read = fis.read(buffer);

                    // After the writer closes the file, this loop drains any bytes written between
                    // the last -1 read and the close, with the same five-second status reports.
                    while (read > -1) {
                        m_outStream.write(buffer, 0, read);

                        totalBytes += read;

                        long now = System.nanoTime();
                        long statusInterval = 5000000000l;

                        if (now > lastTime + statusInterval) {
                            if (startCaptureTime == -1 && ThreadLock.getInstance().tryLock()) {
                                try {
                                    // Allow.
                                    captureTask = ds.getCaptureTask(file.getAbsolutePath());

                                    if (captureTask != null) {
                                        startCaptureTime = captureTask.getStartCaptureTime();

                                        ScheduleItem si = captureTask.getScheduleItem();

                                        stopCaptureTime = System.nanoTime() + ((si.getStop().getTime() - new Date().getTime()) * 1000000);
                                    }
                                } finally {
                                    ThreadLock.getInstance().unlock();
                                }
                            }

                            setStatus(FileUploader.isFileOpen(file), originalName, lastBytes, totalBytes, file.length(), lastTime, now, startCaptureTime, stopCaptureTime);

                            lastBytes = totalBytes;
                            lastTime = now;
                        }

                        read = fis.read(buffer);
                    }
                } finally {
                    // The thread keeps the last status name here, since only copy restores the
                    // original thread name.
                    fis.close();
                }
            } else {
                processRequest(file, contentDisposition, contentType, enc, bCacheable);
            }
        }
    }

    /**
     * Delegates the open-file test to DllWrapper with the absolute path; every check creates a new
     * DllWrapper.
     */
    public static boolean isFileOpen(File file) {
        return new DllWrapper().isFileOpen(file.getAbsolutePath());
    }

    // HTTP ---------------------------------------------------------------------

    private static void setStatus(StringBuffer sb, String status) {
        // Inserts the status line at the front, so it can be set after the headers have been
        // appended and still come first.
        sb.insert(0, status + "\n");
    }

    private static void setHeader(StringBuffer sb, String name, String value) {
        sb.append(name + ": " + value + "\n");
    }

    private static void setDateHeader(StringBuffer sb, String name, long date) {
        sb.append(name + ": " + DateUtil.formatDate(new Date(date)) + "\n");
    }

    private long getDateHeader(String name) throws Exception {
        String dateString = m_headers.get(name);

        // A missing or empty header gives -1, which every caller treats as "header absent"; a
        // malformed date is left to DateUtil.parseDate.
        return (dateString != null && !dateString.isEmpty()) ? DateUtil.parseDate(dateString).getTime() : -1;
    }

    /**
     * Writes the whole header block at once; pass false only when the next bytes written begin
     * with a line break that ends the headers.
     */
    private void writeHeader(StringBuffer sb, boolean appendBlankLine) throws Exception {
        if (appendBlankLine) sb.append("\n");
        m_outStream.write(sb.toString().getBytes("UTF-8"));
    }

    /**
     * Inclusive byte range: length is end - start + 1, so bytes 50-80 give a length of 31, and
     * total is the full file size used in Content-Range.
     */
    protected class Range {
        long start;
        long end;
        long length;
        long total;

        public Range(long start, long end, long total) {
            this.start = start;
            this.end = end;
            this.length = end - start + 1;
            this.total = total;
        }
    }

    /**
     * Checks in this order: If-None-Match, then If-Modified-Since, If-Match and
     * If-Unmodified-Since, then Range. The first failing check writes a header-only response and
     * returns. Only after all of them pass is the file opened and the body sent.
     */
    private void processRequest(File file, String contentDisposition, String contentType, String enc, boolean bCacheable) throws Exception {
        String name = file.getName();
        long lastModified = file.lastModified();
        long length = file.length();
        // The ETag changes whenever the name, size or last-modified time changes, so an appended
        // or rewritten file gets a new tag.
        String eTag = "\"" + name + "_" + length + "_" + lastModified + "\"";
        // For a non-cacheable file Expires is the current time, so the response is stale at once.
        long expires = (bCacheable) ? (System.currentTimeMillis() + DEFAULT_EXPIRE_TIME) : System.currentTimeMillis();

        StringBuffer sb = new StringBuffer();

        // If-None-Match header should contain "*" ?
        String ifNoneMatch = m_headers.get("If-None-Match");

        // A matching tag, or "*", makes the response 304 with no body.
        if (ifNoneMatch != null && matches(ifNoneMatch, eTag)) {
            setStatus(sb, SC_NOT_MODIFIED);
            setHeader(sb, "ETag", eTag);
            setDateHeader(sb, "Expires", expires);

            writeHeader(sb, true);

            return;
        }

        // If-Modified-Since header should be greater than LastModified ?
        long ifModifiedSince = getDateHeader("If-Modified-Since");

        // The date is used only when no If-None-Match was sent. The extra 1000 ms makes up for
        // HTTP dates having whole-second precision. Example: with lastModified at 12:00:00.500 and
        // a header of 12:00:00, 12:00:01.000 > 12:00:00.500, so the answer is 304.
        if (ifNoneMatch == null && ifModifiedSince != -1 && ((ifModifiedSince + 1000) > lastModified)) {
            setStatus(sb, SC_NOT_MODIFIED);
            setHeader(sb, "ETag", eTag);
            setDateHeader(sb, "Expires", expires);

            writeHeader(sb, true);

            return;
        }

        // If-Match header should contain "*" ?
        String ifMatch = m_headers.get("If-Match");

        // If-Match with no matching tag, and without "*", fails with 412.
        if (ifMatch != null && !matches(ifMatch, eTag)) {
            setStatus(sb, SC_PRECONDITION_FAILED);

            writeHeader(sb, true);

            return;
        }

        // If-Unmodified-Since header should be greater than LastModified ?
        long ifUnmodifiedSince = getDateHeader("If-Unmodified-Since");

        // The file counts as changed once lastModified reaches the given second plus 1000 ms,
        // which gives 412.
        if (ifUnmodifiedSince != -1 && ((ifUnmodifiedSince + 1000) <= lastModified)) {
            setStatus(sb, SC_PRECONDITION_FAILED);

            writeHeader(sb, true);

            return;
        }

        // Validate and process range.
        // Prepare some variables. The full Range represents the complete file.
        Range full = new Range(0, length - 1, length);
        // Stays empty for a request without a Range header, which later selects the full 200
        // response.
        List<Range> ranges = new ArrayList<Range>();

        // Validate and process Range and If-Range headers.
        String range = m_headers.get("Range");

        if (range != null) {
            // Range header should match format "bytes=n-n,n-n,n-n...". If not, then return 416.
            if (!range.matches("^bytes=\\d*-\\d*(,\\d*-\\d*)*$")) {
                // The 416 answer carries the real size so the client can send a valid range next
                // time.
                setHeader(sb, "Content-Range", "bytes */" + length);

                setStatus(sb, SC_REQUESTED_RANGE_NOT_SATISFIABLE);

                writeHeader(sb, true);

                return;
            }

            // If-Range header should either match ETag or be greater then LastModified. If not, then return full file.
            String ifRange = m_headers.get("If-Range");

            // An If-Range equal to the ETag keeps the requested ranges. Any other value is read as
            // a date, and a file modified after that date makes the whole file the only range.
            if (ifRange != null && !ifRange.equals(eTag)) {
                try {
                    long ifRangeTime = getDateHeader("If-Range");

                    // A date header that is absent or not newer than the file leaves ranges empty,
                    // so the requested ranges are still served.
                    if (ifRangeTime != -1 && ((ifRangeTime + 1000) < lastModified))
                        ranges.add(full);
                } catch (IllegalArgumentException ignore) {
                    ranges.add(full);
                }
            }

            // If any valid If-Range header, then process each part of byte range.
            if (ranges.isEmpty()) {
                // substring(6) drops the "bytes=" prefix already checked by the regex; each
                // comma-separated part becomes one Range.
                for (String part : range.substring(6).split(",")) {
                    // Assuming a file with length of 100, the following examples returns bytes at: 50-80 (50 to 80), 40- (40 to length=100), -20 (length-20=80 to length=100).
                    long start = sublong(part, 0, part.indexOf("-"));
                    long end = sublong(part, part.indexOf("-") + 1, part.length());

                    // sublong returns -1 for an empty side. A bare "-" therefore gives start =
                    // length + 1 and end = length - 1, which fails the start > end check below and
                    // yields 416.
                    if (start == -1) {
                        // A suffix longer than the file means the whole file.
                        start = Math.max(0, length - end);
                        end = length - 1;
                    } else if (end == -1 || end > length - 1) {
                        end = length - 1;
                    }

                    // Check if Range is syntactically valid. If not, then return 416.
                    if (start > end) {
                        setHeader(sb, "Content-Range", "bytes */" + length); // Required in 416.
                        setStatus(sb, SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                        writeHeader(sb, true);
                        return;
                    }

                    // Add range.
                    ranges.add(new Range(start, end, length));
                }
            }
        }

        // Start sending HTTP response

        setHeader(sb, "Content-Disposition", contentDisposition + HttpResponseServlet.getContentDispositionFilename(name, enc));

        // A multi-range answer has its own multipart Content-Type.
        if (contentType != null && !contentType.isEmpty() && ranges.size() < 2)
            setHeader(sb, "Content-Type", contentType);

        setHeader(sb, "Accept-Ranges", "bytes");
        setHeader(sb, "ETag", eTag);
        setDateHeader(sb, "Last-Modified", lastModified);
        setDateHeader(sb, "Expires", expires);

        if (!bCacheable)
            setHeader(sb, "Cache-Control", "no-cache");

        RandomAccessFile raf = null;

        try {
            raf = new RandomAccessFile(file, "r");

            // Full content.
            if (ranges.isEmpty() || ranges.get(0) == full) {
                // Return full file.
                setStatus(sb, SC_OK);
                // The full response still sends Content-Range with status 200, covering bytes 0 to
                // length - 1.
                Range r = full;
                setHeader(sb, "Content-Range", "bytes " + r.start + "-" + r.end + "/" + r.total);
                setHeader(sb, "Content-Length", String.valueOf(r.length));

                writeHeader(sb, true);

                copy(raf, m_outStream, r.start, r.length);
            } else if (ranges.size() == 1) { // Single part range.
                // Return single part of file.
                Range r = ranges.get(0);

                setHeader(sb, "Content-Range", "bytes " + r.start + "-" + r.end + "/" + r.total);
                setHeader(sb, "Content-Length", String.valueOf(r.length));

                // Status 206 is inserted at the front after the Content-Range and Content-Length
                // headers.
                setStatus(sb, SC_PARTIAL_CONTENT);

                writeHeader(sb, true);

                copy(raf, m_outStream, r.start, r.length); // Copy single part range.
            } else { // Multi part range.
                // Return multiple parts of file.
                setHeader(sb, "Content-Type", "multipart/byteranges; boundary=" + MULTIPART_BOUNDARY);

                setStatus(sb, SC_PARTIAL_CONTENT);

                // No blank line is added here because each part below begins with "\n--", which
                // ends the header block.
                writeHeader(sb, false);

                for (Range r : ranges) {
                    // Add multipart boundary and header fields for every range.
                    String multipart = "\n--" + MULTIPART_BOUNDARY + "\n" + "Content-Range: bytes " + r.start + "-" + r.end + "/" + r.total + "\n\n";

                    m_outStream.write(multipart.getBytes("UTF-8"));

                    copy(raf, m_outStream, r.start, r.length); // Copy multi part range.
                }

                // End with multipart boundary.
                m_outStream.write(("\n--" + MULTIPART_BOUNDARY + "--\n").getBytes("UTF-8"));
            }
        } finally {
            close(raf);
        }
    }

    // Returns true if the given match header matches the given value.
    private static boolean matches(String matchHeader, String toMatch) {
        // Splits on commas with any surrounding whitespace and sorts the values, because
        // binarySearch needs a sorted array; "*" matches any ETag.
        String[] matchValues = matchHeader.split("\\s*,\\s*");
        Arrays.sort(matchValues);
        return Arrays.binarySearch(matchValues, toMatch) > -1 || Arrays.binarySearch(matchValues, "*") > -1;
    }

    // Convert the given string to a substring and then to a long value.
    private static long sublong(String value, int beginIndex, int endIndex) {
        String substring = value.substring(beginIndex, endIndex);

        // An empty side of "n-n" gives -1, which processRequest reads as an open start or end.
        return (substring.length() > 0) ? Long.parseLong(substring) : -1;
    }

    // Copy the given byte range of the given input to the given output.
    private static void copy(RandomAccessFile raf, OutputStream out, long start, long length) throws Exception {
        // Progress is tracked per call, so in a multi-range answer each part reports its own
        // percentage against its own length.
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        int read;

        String originalName = Thread.currentThread().getName();

        long lastTime = System.nanoTime();
        long lastBytes = 0, totalBytes = 0;

        // A length equal to the whole file reads from position 0; in a multi-range answer an
        // earlier part has moved the file pointer, so it is set back first.
        if (raf.length() == length) {
            // Write full range.
            raf.seek(0);
            // Reads to end of file from position 0 whenever the requested length equals the file
            // length, whatever start was.
            while ((read = raf.read(buffer)) > 0) {
                out.write(buffer, 0, read);

                totalBytes += read;

                long now = System.nanoTime();
                long statusInterval = 5000000000l;

                if (now > lastTime + statusInterval) {
                    setStatus(originalName, lastBytes, totalBytes, length, lastTime, now);

                    lastBytes = totalBytes;
                    lastTime = now;
                }
            }
        } else {
            // Write partial range.
            raf.seek(start);
            long toRead = length;

            while ((read = raf.read(buffer)) > 0) {
                // toRead counts down the bytes still owed. Once it drops to zero or below, the
                // last buffer is cut short.
                if ((toRead -= read) > 0) {
                    out.write(buffer, 0, read);

                    totalBytes += read;

                    long now = System.nanoTime();
                    long statusInterval = 5000000000l;

                    if (now > lastTime + statusInterval) {
                        setStatus(originalName, lastBytes, totalBytes, length, lastTime, now);

                        lastBytes = totalBytes;
                        lastTime = now;
                    }
                } else {
                    // toRead + read is the part of this buffer still inside the range. Example:
                    // with 100 bytes owed and a full 10,240-byte read, toRead becomes -10,140, and
                    // -10,140 + 10,240 = 100 bytes are written.
                    out.write(buffer, 0, (int) toRead + read);
                    break;
                }
            }
        }

        // The next part or transfer starts from the original name.
        Thread.currentThread().setName(originalName);
    }

    private static void setStatus(String originalName, long lastBytes, long totalBytes, long length, long lastTime, long now) {
        // "#,###.##"
        String percent = String.format("%1$,.2f", (totalBytes / (double) length) * 100);

        // The rate covers only the bytes sent since the previous report, over the elapsed
        // nanoseconds turned into seconds. Example: 10,485,760 bytes in 5×10^9 ns is 2,097,152
        // B/s, shown as 2,048.00KB/s.
        double bytesPerSecond = (totalBytes - lastBytes) / ((now - lastTime) / 1000000000.0);

        String kbPerSecond = String.format("%1$,.2f", bytesPerSecond/1024);

        // Remaining bytes divided by the current rate. Example: 104,857,600 bytes left at
        // 2,097,152 B/s gives 50 s, shown as 0:00:50.
        int secondsLeft = (int) ((length - totalBytes) / bytesPerSecond);

        // h:mm:ss
        String timeLeft = String.format("%d:%02d:%02d", secondsLeft / 3600, secondsLeft % 3600 / 60, secondsLeft % 60);

        Thread.currentThread().setName(originalName + "\n" + String.format("%,d", totalBytes / 1024) + "KB of " + String.format("%,d", length / 1024) + "KB (" + percent + "%)" + "\n" + kbPerSecond + "KB/s" + "\n" + timeLeft);
    }

    // Given (Live) Capturing
    private static void setStatus(boolean bOpen, String originalName, long lastBytes, long totalBytes, long length, long lastTime, long now, long captureStart, long captureStop) {
        // A file that is no longer open is reported like a normal transfer, with a percentage.
        if ( bOpen ) {
            double bytesPerSecond = (totalBytes - lastBytes) / ((now - lastTime) / 1000000000.0);

            String kbPerSecond = String.format("%1$,.2f", bytesPerSecond / 1024);
            String timeLeft = "Calculating";

            long time = System.nanoTime();

            // With unknown capture times captureStop is -1, so this is false and "Calculating" is
            // shown.
            if ( captureStart < time && time < captureStop ) {
                // Whole seconds until the scheduled stop, on the nanoTime clock; startCaptureTime
                // is compared with System.nanoTime the same way.
                int captureSecondsLeft = (int) ((captureStop - time) / 1000000000);

                // Projects the bytes still to be captured from the average capture rate so far:
                // length grew over the elapsed seconds, and the capture continues for the seconds
                // left. Example: 600 MB captured in 600 s, with 300 s left, gives 300 MB to come.
                long bytesToCome = captureSecondsLeft * length / (int) ((time - captureStart) / 1000000000);

                // Time to send what already exists, plus the longer of the capture's remaining
                // time and the time to send the projected bytes. Example: 100 MB unsent at 2 MB/s
                // is 50 s, and max(300, 150) is 300, so 350 s is shown as 0:05:50.
                int secondsLeft = (int) (((length - totalBytes) / bytesPerSecond) + Math.max(captureSecondsLeft, bytesToCome / bytesPerSecond));

                // h:mm:ss
                timeLeft = String.format("%d:%02d:%02d", secondsLeft / 3600, secondsLeft % 3600 / 60, secondsLeft % 60);
            }

            Thread.currentThread().setName(originalName + "\n" + String.format("%,d", totalBytes / 1024) + "KB of " + String.format("%,d", length / 1024) + "KB (live)" + "\n" + kbPerSecond + "KB/s" + "\n" + timeLeft);
        }
        else {
            setStatus(originalName, lastBytes, totalBytes, length, lastTime, now);
        }
    }

    // Close the given resource.
    private static void close(Closeable resource) {
        // Accepts null so the finally block in processRequest works even when opening the file
        // failed; close errors are swallowed.
        if (resource != null) {
            try {
                resource.close();
            } catch (IOException ignore) {
                // Ignore IOException.
            }
        }
    }
}
