// A stand-in for the English-to-Japanese translation page that ExciteTranslate posts to, which these
// machines cannot reach. It is not the real translator: the second textarea of its answer holds the
// text sent with each ASCII letter and digit turned into its full-width form, everything else kept.
// Start it with: java stubs/TranslateServer.java PORT
// and run StringSearch with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT.
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class TranslateServer
{
    public static void main(String[] args) throws Exception
    {
	HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
	// The proxied request names the absolute URL; the server routes it by its path.
	server.createContext("/world/english/", exchange -> {
	    String before = "";
	    for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII).split("&"))
		if (pair.startsWith("before="))
		    before = URLDecoder.decode(pair.substring(7), StandardCharsets.UTF_8);
	    StringBuilder after = new StringBuilder();
	    for (char c : before.toCharArray())
		after.append(c < 128 && Character.isLetterOrDigit(c) ? (char) (c + 0xFEE0) : c);
	    byte[] page = ("<html><body><textarea name=\"before\">"+escape(before)+"</textarea>"+
			   "<textarea name=\"after\">"+escape(after.toString())+"</textarea></body></html>")
		.getBytes(StandardCharsets.UTF_8);
	    exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
	    exchange.sendResponseHeaders(200, page.length);
	    try (OutputStream out = exchange.getResponseBody())
	    {
		out.write(page);
	    }
	});
	server.start();
	System.out.println("TranslateServer : listening on localhost:"+args[0]);
    }

    static String escape(String text)
    {
	return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
