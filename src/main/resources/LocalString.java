/*
 * Translates strings at run time: the first get() call reads master.csv into the static table
 * through the rowp pattern, and every call, the first one included, then answers from the table,
 * returning the given text itself when it has no entry.
 */
package LocalStringPackage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalString
{
    // ----------------------------------------------------------
    //   HashMap table : master.csvの原文をキー、訳文を値として格納する（最初のget()で読み込む）
    //   Pattern rowp : master.csvの一行 """locations""","""source""","""translation""", のパターン
    // ----------------------------------------------------------
    static HashMap table = null;
    static Pattern rowp = Pattern.compile("^\"\"\"(.*?)\"\"\",\"\"\"(.*?)\"\"\",\"\"\"(.*)\"\"\",$");

    // ----------------------------------------------------------
    // get() : 原文の訳文を返す。master.csvにない原文はそのまま返す
    //   master.csvはこのクラスと同じ場所から読む
    //   原文と訳文の中の "" は " に戻す
    // ----------------------------------------------------------
    public static String get(String text)
    {
	if (table == null)
	{
	    table = new HashMap();
	    try
	    {
		BufferedReader in =
		    new BufferedReader(new InputStreamReader(Class.forName("LocalStringPackage.LocalString").getResource("master.csv").openStream()));
		String line;
		while ((line = in.readLine()) != null)
		{
		    Matcher m = rowp.matcher(line);
		    if (m.matches())
			table.put(m.group(2).replaceAll("\"\"", "\""), m.group(3).replaceAll("\"\"", "\""));
		}
		in.close();
	    }
	    catch (Exception e)
	    {
		System.out.println("Error : read master.csv");
		e.printStackTrace();
	    }
	}
	Object res = table.get(text);
	if (res == null)
	    return text;
	return (String) res;
    }
}
