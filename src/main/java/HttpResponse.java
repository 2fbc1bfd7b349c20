import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
class HttpResponse {
	public HttpResponse(String requestLine, HashMap<String, String> headers, ByteArrayOutputStream content, OutputStream out, boolean multipart) { /* SKELETON */ }
	public void sendResponseData(boolean unsecureDownload) throws Exception { }
}
