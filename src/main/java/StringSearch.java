import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringSearch
{
    // ----------------------------------------------------------
    // <変数>
    //   Pattern p : Double Quart(あるいはSingle Quart)で括られた文字列の検索パターン
    //   Pattern lp : 文字列内に含まれる改行なしwhite spaceまたは非word charsを検索するパターン
    //   Pattern ep : 文字列が拡張子（.txt, .props, .jpg, .gif, .arff）で終わっているパターン
    //   Pattern csvp : CSV出力の要素となるセルの中で文字列内に含まれる２重引用符（\"）を検索するパターン
    //   FileFilter ff : 再帰的に拡張子⇒.javaに絞るためのフィルタ
    //   LinkedHashMap stringList : 抽出した文字列をキーとして、行情報をセミコロン区切りで格納する
    //   int length : 引数-lengthで与えられた最短文字列長
    //   String method : 置換に使うアクセサのmethod名
    //   String packageName : 引数-packageで与えられたpackage名：packageがついていれば外部参照型
    //   Pattern sp : 文字列内の空白文字（改行・空白・他のwhiteSpace）を検索するパターン
    // ----------------------------------------------------------
    static Pattern p, lp, ep, csvp, sp;
    static FileFilter ff;
    static LinkedHashMap stringList;
    static int length = 3;
    static String method, packageName = null;
    
    // ----------------------------------------------------------
    // <入れ子クラス>
    //   FileFilterImp : パラメータ⇒拡張子パターンと子ディレクトリ検索有無で初期化、フィルタリング
    // ----------------------------------------------------------
    static class FileFilterImp implements FileFilter {
	Pattern fileNamePattern;
	boolean passDir = false;
	public FileFilterImp(String extension, boolean searchDirFlag) {
	    this.fileNamePattern = Pattern.compile(extension);
	    this.passDir = searchDirFlag;
	}

	// ----------------------------------------------------------
	// accept() : 本クラスによる再帰アクセス対象に対して、対象性の有無を示す
	// パラメータ : 再帰アクセス対象
	// <注意> : 検索外のファイルはログを出す
	// <参照>
	//   File ⇒ public boolean isDirectory()
	//   File ⇒ public String getPath()
	//   Pattern ⇒ public Matcher matcher(CharSequence)
	//   Matcher ⇒ public boolean matches()
	// ----------------------------------------------------------
	public boolean accept(File current) {
	    if (current.isDirectory())
		return passDir;
	    if (fileNamePattern.matcher(current.getName()).matches())
		return true;
	    System.out.println("Info : other file : "+current.getPath().substring(2));
	    return false;
	}
    }
    // ----------------------------------------------------------
    // <入れ子クラス/>
    // ----------------------------------------------------------

    // ----------------------------------------------------------
    // main() : システムエントリー
    //   ・パターンの初期化
    //   ・自身のディレクトリとその下位のディレクトリにある全ての設定対象の国際化対象文字列を
    //     抽出する
    //   ・抽出した文字列を翻訳サービスにかけ、その結果としてmaster.csvを作成する
    //   ・Word Listに対応したアクセサクラスを作成する
    // <参照>
    //   Pattern ⇒ public static Pattern compile(String)
    //   Pattern ⇒ public Matcher matcher(CharSequence)
    //   Matcher ⇒ public boolean find()
    //   Matcher ⇒ public String group()
    // ----------------------------------------------------------
    public static void main(String args[])
    {
	ff = new FileFilterImp("^\\w*\\.java$", true);
	// Group 1 is a double-quoted literal that may contain escapes such as \" or \\. The second
	// branch greedily spans from the first to the last single quote on the line.
	p = Pattern.compile("(\"(\\\\.|[^\"\\\\])*\")|('.*')");
	lp = Pattern.compile("\\s|\\W");
	ep = Pattern.compile("\\w.gif\"$|\\w.jpg\"$|\\w.txt\"$|\\w.props\"$|\\w.arff\"$");
	csvp = Pattern.compile("\\\\\"");
	sp = Pattern.compile("\\s");

	stringList = new LinkedHashMap();

	for (int i = 0; i < args.length; i++) 
	{
	    // An option takes the next argument only if that argument does not start with "-". A
	    // non-numeric -length value throws NumberFormatException.
	    if (args[i].compareTo("-package") == 0 && 
		i+1 < args.length && args[i+1].indexOf("-") != 0)
		packageName = args[i+1];
	    else if (args[i].compareTo("-length") == 0 && 
		     i+1 < args.length && args[i+1].indexOf("-") != 0)
		length = Integer.parseInt(args[i+1]);
	}
	// This prefix is both the replacement call and the marker checked at the start of execute.
	if (packageName == null)
	    method = "LocalString.get";
	else
	    method = packageName+".LocalString.get";
	if (!searchDir(new File(".")))
	    return;

	System.out.println("Translation start : total line = "+stringList.size()+" : "+new Date().toString());

	Set set = stringList.entrySet();
	try
	{
	    ExciteTranslate et = new ExciteTranslate();
	    PrintWriter pout = new PrintWriter(new BufferedWriter(new FileWriter("master.csv")));
	    int i = 1;
	    for (java.util.Iterator j = set.iterator(); j.hasNext(); i++)
	    {
		Map.Entry me = (Map.Entry) j.next();
		String key = (String) me.getKey();
		// Drops the surrounding quotes. Escaped quotes become CSV doubled quotes, e.g. say \"hi\"
		// becomes say ""hi"".
		key = key.substring(1, key.length()-1);
		key = csvp.matcher(key).replaceAll("\"\"");
		String res = et.get(key);
		int msec = 1;
		while (res == null)
		{
		    // isException tells a failed request apart from a page that gave no result.
		    if (et.isException())
			System.out.println("exception retry : line = "+i+" : "+new Date().toString());
		    else
			System.out.println("null retry : line = "+i+" : "+new Date().toString());
		    res = et.get(key);
		    msec = msec*2;
		}
		// One row per string with three columns: locations, source text and translation, each
		// wrapped in tripled quotes. Quotes in the translation become CSV doubled quotes.
		res = res.replaceAll("\"", "\"\"");
		pout.println("\"\"\""+me.getValue()+"\"\"\",\"\"\""+key+"\"\"\",\"\"\""+
			     res+"\"\"\",");
	    }
	    pout.close();
	}
	catch (Exception e)
	{
	    System.out.println("Error : write master.csv");
	    e.printStackTrace();
	    return;
	}

	try
	{
	    BufferedReader in = 
		new BufferedReader(new InputStreamReader(Class.forName("StringSearch").getResource("LocalString.java").openStream()));
	    PrintWriter pout = new PrintWriter(new BufferedWriter(new FileWriter("LocalString.java")));
	    String line;
	    while ((line = in.readLine()) != null)
	    {
		// Without a package, the package line is dropped and the qualifier is stripped from the
		// template.
		if (packageName == null)
		{
		    if (line.indexOf("package LocalStringPackage;") >= 0)
			continue;
		    pout.println(line.replaceAll("LocalStringPackage\\.", ""));
		}
		else
		    pout.println(line.replaceAll("LocalStringPackage", packageName));
	    }
	    in.close();
	    pout.close();
	}
	catch (Exception e)
	{
	    System.out.println("Error : write LocalString.java");
	    e.printStackTrace();
	    return;
	}
    }

    // ----------------------------------------------------------
    // searchDir() : dirの下位ディレクトリないし直下の.javaファイルを再帰的にアクセスする
    //   File[] files : File配列 <= フィルター条件を満たしたFile
    // <参照> File ⇒ public boolean isDirectory()
    // ----------------------------------------------------------
    static boolean searchDir(File dir)
    {
	File[] files = dir.listFiles(ff);
	for (int i = 0; i < files.length; i++)
	{
	    if (files[i].isDirectory())
	    {
		if (!searchDir(files[i]))
		    return false;
	    }
	    else if (!execute(files[i]))
		return false;
	}
	return true;
    }

    // ----------------------------------------------------------
    // execute() : ファイルを１行ずつ読み込み、置換する
    //   boolean status : ファイルアクセス結果
    //   boolean matched : パターンマッチの有無
    //   BufferedReader in : 一行ずつ読み込むデータストリーム
    //   PrintWriter pout : write out a new file line by line
    //   String line : 読み込んだ（置換済みの）行
    //   StringBuffer sbf : 行
    //   Object lo : StringList中の行文字列あるいはnull
    // <処理>
    //   外部リソースを読み込んでいる文字列・短い文字列を除いて、アクセサに置換する
    //   置換した場合、文字列をキー、ファイル名:行番号;を値としてstringListに記録する
    //   methodを前置する
    //    xxx ⇒ LocalString.get(xxx)
    // <参照>
    //   FileReader (File)	
    //   Pattern ⇒ Matcher matcher(CharSequence)
    //   Matcher ⇒ boolean find(), StringBuffer appendReplacement(StringBuffer, String)
    //   Matcher ⇒ StringBuffer appendTail(StringBuffer)
    //   BufferedWriter, PrintWriter ⇒ println()
    //   File ⇒ delete(), renameTo(File)
    //   StringBuffer ⇒ public String toString()
    // ----------------------------------------------------------
    static boolean execute(File file)
    {
	try
	{
	    boolean status = true;
	    BufferedReader in = new BufferedReader(new FileReader(file));
	    // substring(2) removes the leading "./" because the search starts at new File(".").
	    System.out.println("execute : "+file.getPath().substring(2));
	    PrintWriter pout = new PrintWriter(new BufferedWriter(new FileWriter(file.getPath()+".new")));
	    int linecount = 1;
	    Object lo = null;
	    boolean matched = false;
	    String line;
	    while ((line = in.readLine()) != null)
	    {
		// A line that already holds the accessor prefix stops the run, so converted source is not
		// wrapped a second time.
		if (line.indexOf(method) >= 0)
		{
		    System.out.println("Error : find method string at "+linecount+" : "+line);
		    in.close();
		    pout.close();
		    new File(file.getPath()+".new").delete();
		    return false;
		}
		Matcher m = p.matcher(line);
		StringBuffer sbf = new StringBuffer();
		while (m.find())
		{
		    // Single-quoted matches are only logged and never replaced.
		    if (line.charAt(m.start()) == '\'')
			System.out.println("Info : single quart at "+linecount+" : "+m.group());
		    else if (lp.matcher(m.group()).replaceAll("").length() < length)
			System.out.println("Info : too short string at "+linecount+" : "+m.group());
		    else if (sp.matcher(m.group()).replaceAll("").length() == m.group().length())
			System.out.println("Info : no space string (path to resource) at "+linecount+" : "+m.group());
		    else
		    {
			// The first occurrence stores "path:line;" and later ones append to it. Removing
			// before putting moves the key to the end of the insertion order, so master.csv
			// follows each string's last occurrence.
			if ((lo = stringList.get(m.group())) == null)
			    stringList.put(m.group(), file.getPath().substring(2)+":"+linecount+";");
			else
			{
			    String addstr = (String) lo;
			    addstr = addstr+file.getPath().substring(2)+":"+linecount+";";
			    stringList.remove(m.group());
			    stringList.put(m.group(), addstr);
			}
			// Only group 1, the double-quoted form, is wrapped: "abc" becomes
			// LocalString.get("abc"). The parentheses are escaped because the replacement string
			// treats backslash as an escape.
			m.appendReplacement(sbf, method+"\\($1\\)");
			matched = true;
		    }
		}
		m.appendTail(sbf);
		pout.println(sbf.toString());
		linecount++;
	    }
	    in.close();
	    pout.close();
	    // The original is kept as .old and the .new file takes its name only when something was
	    // replaced. Otherwise the .new file is deleted.
	    if (matched)
	    {
		if (!file.renameTo(new File(file.getPath()+".old")))
		{
		    System.out.println("Error : "+file.getName()+" : rename current2old");
		    status = false;
		}
		else if (!new File(file.getPath()+".new").renameTo(file))
		{
		    System.out.println("Error : "+file.getName()+" : rename new2current");
		    status = false;
		}
	    }
	    else if (!new File(file.getPath()+".new").delete())
	    {
		System.out.println("Error : "+file.getName()+" : delete new");
		status = false;
	    }
	    return status;
	}
	catch (Exception e)
	{
	    System.out.println("Error : "+file.getName());
	    e.printStackTrace();
	    return true;
	}
    }
}
