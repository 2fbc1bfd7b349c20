class HtmlEncoder {
	public static String encode2(String s) { return s; /* SKELETON */ }
}
