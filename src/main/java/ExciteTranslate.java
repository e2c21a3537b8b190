/*
 * Posts text to a web form, parses the returned HTML with the Swing parser, and keeps the text of
 * the second textarea as the result. get resets the shared fields, runs the callbacks below
 * through ParserDelegator, and signals failure by returning null and setting a flag.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

class ExciteTranslate extends HTMLEditorKit.ParserCallback
{
  int textareaCount = 0;
  boolean inTextarea = false;
  boolean exceptionFlag = false;
  String result = null;

  public void handleText(char[] data, int pos)
  {
    // Only text inside the second textarea is kept, and each chunk overwrites the one before it.
    if (inTextarea && textareaCount == 2)
      result = new String(data);
  }

  public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos)
  {
    if (t.equals(HTML.Tag.TEXTAREA))
    {
      inTextarea = true;
      // Counting opening tags lets handleText pick out the second textarea on the page.
      textareaCount ++;
    }
  }

  public void handleEndTag(HTML.Tag t, int pos)
  {
    if (t.equals(HTML.Tag.TEXTAREA))
    {
      inTextarea = false;
    }
  }

  public String get(String English)
  {
    textareaCount = 0;
    inTextarea = false;
    exceptionFlag = false;
    result = null;

    try
    {
      URL url = new URL("http://www.excite.co.jp/world/english/");
      URLConnection urlc = url.openConnection();
      urlc.setDoOutput(true);
      PrintWriter out = new PrintWriter(urlc.getOutputStream());
      out.print("wb_lp=ENJA&before=" + URLEncoder.encode(English, "US-ASCII"));
      // Closing the writer sends the form body before the response is read.
      out.close();
      BufferedReader in = new BufferedReader(new InputStreamReader(urlc.getInputStream()));
      ParserDelegator parserDel = new ParserDelegator();
      parserDel.parse(in, this, true);
      in.close();
    }
    catch (Exception e)
    {
      textareaCount = 0;
      inTextarea = false;
      exceptionFlag = true;
      result = null;
      return result;
    }
    textareaCount = 0;
    inTextarea = false;
    exceptionFlag = false;
    return result;
  }

  public boolean isException()
  {
    // Reading the flag clears it, so a second call after one failure returns false.
    if (exceptionFlag)   {exceptionFlag = false; return true;}
    return false;
  }
}
