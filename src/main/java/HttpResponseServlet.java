class HttpResponseServlet {
	public static String getContentDispositionFilename(String name, String enc) { return null; /* SKELETON */ }
	public static boolean isLocal(String clientName) { return false; }
}
