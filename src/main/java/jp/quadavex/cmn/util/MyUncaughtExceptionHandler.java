/*
 * Appends exception reports to a text file on external storage and later offers to send that file
 * to a server. uncaughtException writes a report and then passes the crash to the default handler
 * captured at construction; saveState(Throwable) writes one without a crash.
 * showBugReportDialogIfExist asks the user only when the file exists: declining deletes it, and
 * accepting posts it on a worker thread and then deletes it. The file path and the free field are
 * static state shared by all methods.
 */
package jp.quadavex.cmn.util;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.app.AlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import jp.quadavex.cmn.RR;
import jp.quadavex.cmn.graphic.TextMgr;
import jp.quadavex.cmn.mgr.SlotMgr;
import jp.quadavex.cmn.worker.Slot;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

   //例外UncaughtExceptionHandlerの定義

public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Whatever default handler was installed when this object was constructed.
	 */
	private Thread.UncaughtExceptionHandler mDefaultUEH;

	/**
	 * Reports go to bug.txt under Android/data/jp.quadavex on external storage; the directory is
	 * created when the class loads.
	 */
	private static File BUG_REPORT_FILE = null;
	/**
	 * Written as the free= line of each report; starts empty.
	 */
	public static String free = "";
	static {

		// The directory is created on class load; mkdirs' result is ignored, so an existing
		// directory is fine.
		String path = Environment.getExternalStorageDirectory().getPath() + File.separator + "Android" + File.separator + "data" + File.separator + CD.PACKAGE_NAME;

		File dir = new File(path);
		dir.mkdirs();
		BUG_REPORT_FILE = new File(path + File.separator + CD.FN_BUG_REPORT);
	}

    public MyUncaughtExceptionHandler() {
        super();
        // Captured before this object is installed anywhere, so it refers to the handler that was
        // default at construction time.
        mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }
    /* (非 Javadoc)
     * @see java.lang.Thread.UncaughtExceptionHandler#uncaughtException(java.lang.Thread, java.lang.Throwable)
     */
    @Override
	public void uncaughtException(Thread thread, Throwable ex) {
    	// Written first, so the report is on disk before the default handler runs.
    	saveState(ex, "application downed report!!!");
		mDefaultUEH.uncaughtException(thread, ex);
    }
    public static void saveState(Throwable throwable) {
    	saveState(throwable, "just infomation.application not down.");
    }
    /**
     * Opens the file in append mode, so reports pile up until it is sent or deleted. The finally
     * block closes the writer, so lines written before a failure are kept.
     */
    static void saveState(Throwable throwable, String msg) {
    	PrintWriter pw = null;
    	StackTraceElement[] stacks = null;

    	try {
			stacks = throwable.getStackTrace();
			pw = new PrintWriter(new FileOutputStream(BUG_REPORT_FILE, true));
			// One builder is reused by printStackTraceEle for every frame line.
			StringBuilder sb = new StringBuilder();
			// Date and time come from two separate todayUTC calls.
			pw.println(Common.fromUtcToYYYYMMDD(Common.todayUTC()) + " " + Common.fromUtcToHHMMSS(Common.todayUTC()));
			pw.println(GS.argsTitleName);
			pw.println("msg=" + msg);
			pw.println("free=" + free);
			pw.println("throwable.getMessage()=" + throwable.getMessage());
			pw.println(throwable.toString());
			pw.println("throwable.getStackTrace()=");
			printStackTraceEle(stacks, pw, sb);
			pw.println("");
			// Only the direct cause is printed; deeper causes are left out.
			if (throwable.getCause() != null) {
				stacks = throwable.getCause().getStackTrace();
				pw.println("throwable.getCause().getStackTrace()=");
				printStackTraceEle(stacks, pw, sb);
				pw.println("");
			}

			// Slot details come last, so a failure here, such as an empty scenario vector, loses
			// only these lines.
			Slot slot = SlotMgr.getCurrentSlot();

			pw.println("slot=" + slot.getParamT2() + "," +slot.getPointer());
			pw.println("currentSlotFirstLine=" + slot.getVecScenario().elementAt(0));
    	}
    	catch (Exception e)
    	{
    		Common.ePrintStackTrace(e);
    	}
		finally {
			if (pw != null) pw.close();
		}
    }

    /**
     * Writes one line per frame in the form Class#method:line, for example a.B#run:42.
     */
    private static void printStackTraceEle(StackTraceElement[] stacks, PrintWriter pw, StringBuilder sb) {
		for(int i = 0; i < stacks.length; i++){
			StackTraceElement e = stacks[i];
			// Clears the previous frame's text before building the next line.
			sb.setLength(0);
			sb.append(e.getClassName()).append("#");
			sb.append(e.getMethodName()).append(":");
			sb.append(e.getLineNumber());

			pw.println(sb.toString());

		}
	}

	private static final boolean isExistBugReport() {
		// Called before any dialog is built, so nothing is shown when no report was written.
		return BUG_REPORT_FILE != null && BUG_REPORT_FILE.exists();
    }
    /**
     * BugReportファイルが存在するか？
     * 存在する場合はAlertDialogでユーザにバグレポートの送信を促します
     * @param context
     */
    public static void showBugReportDialogIfExist(Context context) {
	    // not exist bug report file.
	    if (!isExistBugReport()) return;

		AlertDialog.Builder ad = Common.getAlertDialogBuilder(context, Common.ALERT_TYPES.INFO);
		ad.setTitle(context.getString(RR.getId("string.java_my_uncaught_exception_handler_10")));
		// The message is joined from five string resources; only the first is followed by a line
		// break.
		String m = context.getString(RR.getId("string.java_my_uncaught_exception_handler_20")) + "\n" +
				context.getString(RR.getId("string.java_my_uncaught_exception_handler_30")) +
				context.getString(RR.getId("string.java_my_uncaught_exception_handler_40")) +
				context.getString(RR.getId("string.java_my_uncaught_exception_handler_50")) +
				context.getString(RR.getId("string.java_my_uncaught_exception_handler_60"));
		ad.setMessage(m);

		// Decline: the report file is deleted so the dialog is not shown again.
		ad.setNegativeButton(context.getString(RR.getId("string.java_my_uncaught_exception_handler_70")), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	MyUncaughtExceptionHandler.finish(dialog);
		    }
		});
		// Accept: the dialog closes at once and the network work continues on another thread.
		ad.setPositiveButton(context.getString(RR.getId("string.java_my_uncaught_exception_handler_80")), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	dialog.dismiss();

		    	postBugReportInBackground();
		    }
		});
		AlertDialog a = ad.create();
		a.show();
    }
    private static void postBugReportInBackground() {
		TextMgr.addConsoleBufferSp(
				"MyUncaughtExceptionHandler",
				"postBugReportInBackground()");
        // A worker thread keeps the HTTP request off the dialog's thread.
        new Thread(new Runnable(){
			public void run() {
				postBugReport();
				// The file is deleted once postBugReport returns; since that method catches
				// IOException itself, this also happens when the post failed.
				if (BUG_REPORT_FILE != null && BUG_REPORT_FILE.exists())
					BUG_REPORT_FILE.delete();
			}
        }).start();
    }
	/**
	 * サーバーにバグレポートファイルをポストします。
	 * * この処理はBackgroundで行わなければなりません。
	 */
	private static void postBugReport() {
		// Form fields are the device, model and SDK level, the version and package from GS, and
		// the report body.
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		String bug = getFileBody(BUG_REPORT_FILE);
		nvps.add(new BasicNameValuePair("dev", android.os.Build.DEVICE));
		nvps.add(new BasicNameValuePair("mod", android.os.Build.MODEL));
		nvps.add(new BasicNameValuePair("sdk", Integer.toString(android.os.Build.VERSION.SDK_INT)));
		nvps.add(new BasicNameValuePair("ver", GS.versionName));
		nvps.add(new BasicNameValuePair("pkg", GS.packageName));
		nvps.add(new BasicNameValuePair("bug", bug));
		try {
			// Sends a UTF-8 form-encoded POST; the response is not read.
			HttpPost httpPost = new HttpPost("http://bugreport.example/bugreport.php");
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			DefaultHttpClient httpClient = new DefaultHttpClient();
			httpClient.execute(httpPost);
		} catch (IOException e) {
			Common.ePrintStackTrace(e);
		}

	}

	/**
	 * Starts with a CRLF and ends every line with a CRLF, so a file holding a and b gives CRLF a
	 * CRLF b CRLF. On a read error, the text read so far is returned.
	 */
	private static String getFileBody(File file) {
		StringBuilder sb = new StringBuilder();

		BufferedReader br = null;

		try
		{
			br = new BufferedReader(new FileReader(file));
			sb.append("\r\n");
			String tmp = null;
			while ((tmp = br.readLine()) != null)
			{
				sb.append(tmp).append("\r\n");
			}
		} catch (Exception e)
		{
			Common.ePrintStackTrace(e);
		} finally
		{
			if (br != null) try
			{
				br.close();
			} catch (IOException e1)
			{
				Common.ePrintStackTrace(e1);
			}
		}

		return sb.toString();
	}
	
	/**
	 * Deletes the report before dismissing, so the prompt does not return on the next check.
	 */
	private static void finish(DialogInterface dialog) {
		if (BUG_REPORT_FILE.exists())
			BUG_REPORT_FILE.delete();
		dialog.dismiss();
	}
}
