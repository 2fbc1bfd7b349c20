/*
 * Loads guide data on its own thread while holding the ThreadLock load-guide lock, and releases
 * the lock in finally even when loading throws. With bInternal true it loads the given XMLTV file.
 * Otherwise it loads from the guide providers, collects a text summary, and, if the
 * email.epgLoaded property is "Yes", mails that summary from a separate thread.
 */
import java.io.File;

class EpgLoaderThread implements Runnable {

    private boolean m_bInternal = false;
    private File m_file;

    public EpgLoaderThread(boolean bInternal, File file) {

        try {
            m_bInternal = bInternal;
            m_file = file;
        } catch (Exception ex) {
            DVScheduler.log("ERROR: Exception in Scheduled Guide Data Loader");
            ex.printStackTrace();
        }
    }

    public void run() {

        DVScheduler.log("SchGuideLoaderTread started.");
        DataStore dataStore = DataStore.getInstance();
        EpgStore epgStore = EpgStore.getInstance();

        ThreadLock.getInstance().lockLoadGuide();
        try {
            if (m_bInternal) {

                // Load from the given internal XMLTV file
                epgStore.loadInternalXmltv_Lock(m_file);
            } else {
                // Load from EPG Providers
                StringBuffer sb = new StringBuffer();   // To store xmltv load result
                // The summary text collected in sb becomes the email body.
                epgStore.loadXmltv(sb, 0, 1);

                // The property defaults to "No", and only an exact, case-sensitive "Yes" sends
                // mail.
                if (dataStore.getProperty("email.epgLoaded", "No").equals("Yes")) {

                    EmailSenderThread emailSender = new EmailSenderThread();
                    emailSender.setSubject("DV Scheduler EPG Reload Results");
                    emailSender.setBody("EPG Load Result:" + "\n\n" +
                            sb.toString());

                    try {
                        // Mail is sent on its own thread in the current thread group, so run
                        // returns and frees the guide lock without waiting for delivery.
                        Thread emailSenderThread = new Thread(
                                Thread.currentThread().getThreadGroup(), emailSender, emailSender.getClass().getName());
                        emailSenderThread.start();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            }

        } catch (Exception ex) {
            DVScheduler.log("ERROR: Exception in Scheduled Guide Data Loader");
            ex.printStackTrace();
        } finally {
            // Always releases the guide lock so later loads are not blocked.
            ThreadLock.getInstance().unlockLoadGuide();
        }
    }

}
