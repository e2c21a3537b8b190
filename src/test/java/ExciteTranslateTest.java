/*
 * Makes ExciteTranslate's request fail by routing it through a proxy on a port that was just
 * freed, then expects get() to give null and isException() to report true only on its first call.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import org.junit.jupiter.api.Test;

class ExciteTranslateTest
{
    @Test
    void failedRequestGivesNullAndReportsExceptionOnce() throws Exception
    {
	int port;
	try (ServerSocket free = new ServerSocket(0))
	{
	    port = free.getLocalPort();
	}
	System.setProperty("http.proxyHost", "localhost");
	System.setProperty("http.proxyPort", ""+port);
	try
	{
	    ExciteTranslate et = new ExciteTranslate();
	    assertNull(et.get("Hello world"));
	    assertTrue(et.isException());
	    assertFalse(et.isException());
	}
	finally
	{
	    System.clearProperty("http.proxyHost");
	    System.clearProperty("http.proxyPort");
	}
    }
}
