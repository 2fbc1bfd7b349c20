/*
 * Gathers XMLTV guide data as byte arrays or files from three kinds of source: a URL template
 * filled in per channel and per day, a single URL that may be a list naming further feeds, and a
 * local folder or file. Every URL fetch goes through getContentUsingThread, which runs an
 * HttpLoaderThread, polls it every half second until it finishes or reports a timeout, and unpacks
 * .zip responses into their .xml entries. For a local path it cannot read, it writes the path into
 * toCopy.txt in a temp folder and waits for that file to disappear before it loads the temp
 * folder. getFileContents reads a file and inserts an entity DOCTYPE before the tv element when
 * none is present.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class EpgLoader {

    /**
     * For maxDays days starting today, fills <channel> and <date> (yyyy-MM-dd) into the template
     * for each non-empty ;-separated channel. With "A;B" and 2 days it fetches A today, B today, A
     * tomorrow and B tomorrow. The first non-200 response ends the whole loop and returns what was
     * gathered so far.
     */
    public Vector<byte[]> getDataFromXMLservice(String url, String strChannelList, int maxDays) throws Exception {
        
        Vector<byte[]> vector = new Vector<byte[]>();
        URL urlChannel;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();

        String strChannelArray[] = strChannelList.split(";");

        try {
            for (int i = 0; i < maxDays; ++i) {
                StringBuffer sbDate = new StringBuffer();
                // The date is formatted before cal.add, so the first pass uses today's date.
                simpleDateFormat.format(cal.getTime(), sbDate, new FieldPosition(0));
                cal.add(Calendar.DATE, 1);

                for (int j = 0; j < strChannelArray.length; ++j) {
                    String strChannel = strChannelArray[j].trim();
                    if (strChannel.length() > 0) {
                        String channelUrl = url.replaceAll("<channel>", strChannel);
                        channelUrl = channelUrl.replaceAll("<date>", sbDate.toString());
                        DVScheduler.log("Loading XMLTV data from " + channelUrl);

                        Vector<byte[]> vData = new Vector<byte[]>();
                        urlChannel = new URL(channelUrl);

                        int iResponse = getContentUsingThread(urlChannel, vData, "", "");
                        if (iResponse != 200) {
                            return vector;
                        } else if (vData.size() > 0) {
                            // Only the first byte array of each fetch is kept, so a zip holding
                            // several .xml entries adds just one of them.
                            vector.add(vData.get(0));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            throw ex;
        }

        return vector;
    }

    /**
     * Fetches one URL with optional credentials. A page containing <XMLTV_FILE_LIST> is read as a
     * list of feed names. Otherwise every non-empty byte array that came back is treated as feed
     * data.
     */
    public Vector<byte[]> getDataFromURL(String url, String id, String password) throws Exception {

        Vector<byte[]> vector = new Vector<byte[]>();
        StringBuffer sb = new StringBuffer();
        URL urlObject = null;
        String strWholePage = "";

        DVScheduler.log("Loading XMLTV data from URL : " + url);

        Vector<byte[]> vResult = new Vector<byte[]>();
        urlObject = new URL(url);
        // The response code is not checked here. On a failed fetch vResult stays empty and the
        // method returns an empty vector.
        getContentUsingThread(urlObject, vResult, id, password);

        // check for Listing Files Page or Channel Data Page
        if (vResult.size() == 1) {
            // Only a single returned array is checked for the list marker. It is decoded with the
            // platform default charset. A zip with several entries goes straight to the feed
            // branch.
            strWholePage = new String(vResult.get(0));
        }
        if ((strWholePage.length() > 0) && (strWholePage.indexOf("<XMLTV_FILE_LIST>") > -1)) {
            // It is a Listing page
            // Extract XMLTV feed urls and add to vector
            DVScheduler.log("Loading XMLTV data from file list");

            String[] strNames = extractNames(strWholePage);

            // Generate each URL and add XML data to the vector
            int urlLastSlashIndex = url.lastIndexOf("/");
            if (urlLastSlashIndex > -1) {
                url = url.substring(0, urlLastSlashIndex + 1);

                for (int i = 0; i < strNames.length; ++i) {
                    sb = new StringBuffer();
                    sb.append(url);
                    sb.append(strNames[i]);

                    DVScheduler.log("Loading XMLTV data from URL : " + sb.toString());
                    Vector<byte[]> vData = new Vector<byte[]>();
                    URL urlFeed = new URL(sb.toString());
                    // A failed feed is skipped and the remaining names are still fetched.
                    int iResponse = getContentUsingThread(urlFeed, vData, id, password);
                    if (iResponse == 200) {
                        for (int j = 0; j < vData.size(); ++j) {
                            byte[] data = vData.get(j);
                            if (data.length > 0) {
                                vector.add(data);
                            }
                        }
                    }
                }
            }
        } else if (vResult.size() > 0) {
            // It is one Channel Data feed
            for (int i = 0; i < vResult.size(); ++i) {
                byte[] data = vResult.get(i);
                if (data.length > 0) {
                    vector.add(data);
                }
            }
        }

        return vector;
    }

    /**
     * Always skips the first line, so the marker line is expected there and any name on it is not
     * loaded. The remaining non-blank lines are trimmed and returned in order.
     */
    private String[] extractNames(String strWholePage) {

        DVScheduler.log("Extracting File list from Listing File");
        String[] strArray = strWholePage.split("\n");
        Vector<String> vector = new Vector<String>();

        if (strArray.length > 1) {
            for (int i = 1; i < strArray.length; ++i) {
                if (strArray[i].trim().length() > 0) {
                    vector.add(strArray[i].trim());
                    DVScheduler.log("Adding : " + strArray[i].trim());
                }
            }
        }

        return vector.toArray(new String[0]);
    }

    /**
     * Blocks the caller until the loader finishes or times out. Data is added to vector only on a
     * 200 result. Zip downloads return 200 or 404 depending on whether any .xml entry was
     * extracted.
     */
    private int getContentUsingThread(URL url, Vector<byte[]> vector, String id, String password) {

        Thread loaderThread = null;
        HttpLoaderThread loader = null;
        try {
            // Thread for loading URL contents
            loader = new HttpLoaderThread(url, id, password);
            loaderThread = new Thread(Thread.currentThread().getThreadGroup(),
                    loader, loader.getClass().getName());
            loaderThread.start();

            // Poll the loader thread and kill it if it exceeds the timeout
            while (true) {
                if (loader.isFinished()) {
                    break;
                }
                // Checked every 500 ms. On timeout the loader is told to stop and its thread is
                // interrupted.
                if (loader.isTimedOut(30)) {
                    DVScheduler.log("\nTimeout reached : Killing loader Thread");
                    loader.kill();
                    loaderThread.interrupt();
                    break;
                }
                Thread.sleep(500);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Interrupts the loader thread on every path, including a normal finish.
        loaderThread.interrupt();

        // Non-200 codes, including after a timeout kill, are passed back and no data is added.
        if (loader.getResponseCode() != 200) {
            return loader.getResponseCode();
        }

        String sURL = url.toString().toUpperCase();
        // Case-insensitive test that the URL ends in .zip, searching only the last four
        // characters. ".../guide.ZIP" matches and ".../zip?x=1" does not.
        if (sURL.indexOf(".ZIP", sURL.length() - 4) > -1) {
            int iCount = unZip(loader.getDataBytes(), vector);
            // A zip with no .xml entries is reported as 404.
            return iCount > 0 ? 200 : 404;
        } else {
            vector.add(loader.getDataBytes());
            return loader.getResponseCode();
        }
    }

    /**
     * Each entry whose name contains ".xml" anywhere (case-sensitive) becomes one byte array, read
     * in 1 KB chunks until read returns 0 or less. An error stops extraction, but entries already
     * added stay in vector and count toward the result.
     */
    private int unZip(byte[] byData, Vector<byte[]> vector) {

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byData);
        ZipInputStream zip = null;
        int iCount = 0;

        ZipEntry zipEntry = null;
        try {
            zip = new ZipInputStream(byteArrayInputStream);
            for (zipEntry = zip.getNextEntry(); zipEntry != null; zipEntry = zip.getNextEntry()) {
                if ((zipEntry.getName() != null) && (zipEntry.getName().indexOf(".xml") > -1)) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DVScheduler.log("Extracting : " + zipEntry.getName());

                    int bytesRead = 0;
                    byte[] data = new byte[1024];
                    while ((bytesRead = zip.read(data)) > 0) {
                        baos.write(data, 0, bytesRead);
                    }

                    vector.add(baos.toByteArray());
                    iCount++;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return iCount;
    }

    public Vector<File> getDataFromFiles(String folderPath, StringBuffer sbSummary, int emailType) {
        // Starts with bRetry false, so an unreadable path goes to the copy fallback.
        return getDataFromFiles_Windows(folderPath, sbSummary, emailType, false);
    }

    /**
     * bRetry true skips the canRead check. The copied temp folder is loaded this way, so it can
     * never trigger a second copy request.
     */
    public Vector<File> getDataFromFiles_Windows(String folderPath, StringBuffer sbSummary, int emailType, boolean bRetry) {

        Vector<File> vectorFiles = new Vector<File>();

        File file = new File(folderPath);

        if (bRetry || file.canRead()) {

            if (file.isDirectory()) {

                DVScheduler.log("Loading folder " + file.getAbsolutePath());
                sbSummary.append("Loading folder " + file.getAbsolutePath());
                // When emailType is 1 the summary is HTML, so a <br> comes before each newline.
                if (emailType == 1) {
                    sbSummary.append("<br>");
                }
                sbSummary.append("\n");
                // Only names ending in .xml (any case) are taken.
                String[] tempFiles = file.list();
                for (int i = 0; i < tempFiles.length; ++i) {
                    if (tempFiles[i].toLowerCase().endsWith(".xml")) {
                        String fileName = file.getPath() + File.separator + tempFiles[i];

                        DVScheduler.log("Loading XMLTV data from " + fileName);
                        sbSummary.append("Loading XMLTV data from " + fileName);
                        if (emailType == 1) {
                            sbSummary.append("<br>");
                        }
                        sbSummary.append("\n");

                        File xmlFile = new File(fileName);
                        // Files of 10 bytes or fewer are skipped as empty.
                        if (xmlFile.length() > 10) {
                            vectorFiles.add(xmlFile);
                        }
                    }
                }
            } else if (file.isFile()) {
                String fileName = file.getPath();

                DVScheduler.log("Loading XMLTV data from " + fileName);
                sbSummary.append("Loading XMLTV data from " + fileName);
                if (emailType == 1) {
                    sbSummary.append("<br>");
                }
                sbSummary.append("\n");

                File xmlFile = new File(fileName);
                if (xmlFile.length() > 10) {
                    vectorFiles.add(xmlFile);
                }
            }
        } else {
            // Cannot read file/folder

            // 1. Report that the path cannot be read
            DVScheduler.log("Can read is " + file.canRead() + ": " + file.getAbsolutePath());
            sbSummary.append("Can read is " + file.canRead() + ": " + file.getAbsolutePath());
            if (emailType == 1) {
                sbSummary.append("<br>");
            }
            sbSummary.append("\n");

            // 2. Prepare an empty temp folder for IO transfers
            String ioFolder = DataStore.m_osSaveFolder + "temp";
            // Files left in the temp folder are deleted first, so data from an earlier copy is not
            // loaded again.
            File fTempFolder = new File(ioFolder);
            if (!fTempFolder.exists()) {
                fTempFolder.mkdirs();
            } else {
                File[] tempFiles = fTempFolder.listFiles();
                if (tempFiles != null) {
                    for (File tempFile : tempFiles) {
                        tempFile.delete();
                    }
                }
            }

            // 3. Write toCopy.txt with the original folder/file name in it
            File copyFile = new File(ioFolder + File.separator + "toCopy.txt");
            try {
                // Only the absolute path is written, UTF-8 encoded. The copy itself is not done
                // here; this method only waits for toCopy.txt to be removed.
                FileOutputStream fosCopyFile = new FileOutputStream(copyFile);
                fosCopyFile.write(file.getAbsolutePath().getBytes("UTF-8"));
                fosCopyFile.close();
            } catch (Exception ex) {
                DVScheduler.log("Error writing " + copyFile.getAbsolutePath() + " : " + ex.toString());
                return vectorFiles;
            }
            DVScheduler.log("Copying " + file.getAbsolutePath() + " to " + ioFolder);
            sbSummary.append("Copying " + file.getAbsolutePath() + " to " + ioFolder);
            if (emailType == 1) {
                sbSummary.append("<br>");
            }
            sbSummary.append("\n");

            // 4. Poll to see if Copying Completed (max 30 secs); toCopy.txt disappears when done
            int iWait = 0;
            // Checks up to 30 times, one second apart. Once toCopy.txt is gone, the temp folder is
            // loaded with bRetry true. Otherwise the request file is deleted and the method
            // returns an empty vector.
            while (iWait++ < 30) {
                if (!copyFile.exists()) {
                    return getDataFromFiles_Windows(ioFolder, sbSummary, emailType, true);
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                DVScheduler.log("Waiting for copy to finish... ");
            }
            copyFile.delete();
            DVScheduler.log("Cannot copy " + file.getAbsolutePath());
            sbSummary.append("Cannot copy " + file.getAbsolutePath());
            if (emailType == 1) {
                sbSummary.append("<br>");
            }
            sbSummary.append("\n");
        }
        return vectorFiles;
    }

    /**
     * Reads the whole file. Only the first read chunk (at most 1024 bytes) is scanned for an
     * existing DOCTYPE or a <tv element. An empty file gives an empty array.
     */
    public byte[] getFileContents(String fileName) throws Exception {

        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();

        byte[] byBuffer = new byte[1024];

        FileInputStream fileStream = new FileInputStream(fileName);

        // read the first fragment of data to be checked
        int bytesRead = fileStream.read(byBuffer);
        if (bytesRead < 0) {
            fileStream.close();
            return byteOutputStream.toByteArray();
        }

        // detect an insert necessity
        int controlReplaceIndex = -1;
        // The limit bytesRead - 10 keeps counter + 9 inside the bytes read, so a first chunk of 10
        // bytes or fewer is not scanned. A NUL byte stops the scan and the data is copied
        // unchanged.
        for (int counter = 0, limit = bytesRead - 10; counter < limit; counter++) {
            if (byBuffer[counter] == 0) {
                // null character, treat as binary file
                break;
            }

            // An existing DOCTYPE followed by whitespace ends the scan, and the data is left
            // unchanged.
            if (byBuffer[counter] == '<' && byBuffer[counter + 1] == '!' && byBuffer[counter + 2] == 'D' && byBuffer[counter + 3] == 'O' && byBuffer[counter + 4] == 'C' && byBuffer[counter + 5] == 'T' && byBuffer[counter + 6] == 'Y' && byBuffer[counter + 7] == 'P' && byBuffer[counter + 8] == 'E' && (byBuffer[counter + 9] == ' ' || byBuffer[counter + 9] == '\t' || byBuffer[counter + 9] == '\r' || byBuffer[counter + 9] == '\n')) {
                // DTD already exists, stop
                break;
            }

            // no DTD before the tv element: remember where to insert one
            if (byBuffer[counter] == '<' && byBuffer[counter + 1] == 't' && byBuffer[counter + 2] == 'v' && (byBuffer[counter + 3] == ' ' || byBuffer[counter + 3] == '\t' || byBuffer[counter + 3] == '>' || byBuffer[counter + 3] == '\r' || byBuffer[counter + 3] == '\n')) {
                // Matches "<tv" followed by a space, tab, '>', CR or LF; "<tvx" does not match.
                // Only the first match counts.
                controlReplaceIndex = counter;
                break;
            }
        }

        // insert our own DTD right before the tv element
        if (controlReplaceIndex >= 0) {
            byteOutputStream.write(byBuffer, 0, controlReplaceIndex);
            // Declares three external entity sets from xhtml .ent files, so named character
            // entities in the listings can be resolved by the parser.
            byteOutputStream.write("<!DOCTYPE tv [<!ENTITY % xhtml-lat1 SYSTEM \"xhtml-lat1.ent\"> %xhtml-lat1; <!ENTITY % xhtml-special SYSTEM \"xhtml-special.ent\"> %xhtml-special;  <!ENTITY % xhtml-symbol SYSTEM \"xhtml-symbol.ent\"> %xhtml-symbol;]>".getBytes());
            byteOutputStream.write(byBuffer, controlReplaceIndex, bytesRead - controlReplaceIndex);
        } else {
            byteOutputStream.write(byBuffer, 0, bytesRead);
        }

        // copy the rest of the file unchanged
        for (bytesRead = fileStream.read(byBuffer); bytesRead > -1; bytesRead = fileStream.read(byBuffer)) {
            byteOutputStream.write(byBuffer, 0, bytesRead);
        }
        fileStream.close();

        return byteOutputStream.toByteArray();
    }

    /**
     * Prints 16 bytes per row: a 4-digit hex offset, the hex bytes, padding for a short last row,
     * then printable ASCII 32–126 with a dot for anything else. OR-ing in a high bit before
     * substring forces leading zeros: offset 0x1F becomes "1001f", printed as "001f", and byte -1
     * becomes 0x1ff, printed as "ff".
     */
    void printHex(byte[] byBuffer) {
        for (int i = 0; i < byBuffer.length; ++i) {
            // print START line
            if (i % 16 == 0) {
                System.out.print(
                        Integer.toHexString((i & 0xFFFF | 0x10000)).substring(1, 5) + " - ");
            }
            // print HEXES
            System.out.print(
                    Integer.toHexString((byBuffer[i] & 0xFF | 0x100)).substring(1, 3) + " ");

            // print STOP line
            if (i % 16 == 15 || i == byBuffer.length - 1) {
                // For a last row of 6 bytes (i % 16 == 5), a runs from 11 down to 2. That prints
                // 10 three-space pads for the 10 missing hex columns.
                for (int a = 16 - (i % 16); a > 1; --a) {
                    System.out.print("   ");
                }
                // print lineseparator
                System.out.print(" - ");

                // print ASCIIES
                for (int b = i / 16 * 16;
                        b < ((byBuffer.length < i + 1) ? byBuffer.length : (i + 1)); b++) {

                    if (byBuffer[b] >= 32 && byBuffer[b] <= 126) {
                        System.out.print((char) byBuffer[b]);
                    } else {
                        System.out.print(".");
                    }
                }

                System.out.println();
            }
        }
        System.out.println();
    }

}
