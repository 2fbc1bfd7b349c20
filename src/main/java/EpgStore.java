import java.io.File;
class EpgStore {
	public static EpgStore getInstance() { return null; /* SKELETON */ }
	public void loadInternalXmltv_Lock(File f) { }
	public void loadXmltv(StringBuffer sb, int emailType, int n) { }
	public EpgChannel[] getChannels() { return new EpgChannel[0]; }
}
