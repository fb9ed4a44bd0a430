/*
 * Checks the three-field "cb" argument against a value saved under the title id in private
 * preferences, finishing at once on a match. Otherwise a spinner shows while a worker thread sends
 * the title id and field to a server. An exact success reply saves the field, sets
 * TitleMenuActivity.bExternalAuthFinished and finishes. Every other outcome goes through the
 * handler to a blocking alert that ends the process.
 */
package jp.quadavex.ind;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.net.URLEncoder;

import jp.quadavex.cmn.activity.TitleMenuActivity;
import jp.quadavex.cmn.graphic.TextMgr;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.DownloadUtil;
import jp.quadavex.cmn.util.GS;

@SuppressLint("HandlerLeak")
public class ExternalAuthActivity extends Activity {
	
	/**
	 * Created during field setup on the main thread, so the worker can raise the alert without
	 * touching views; the alert can't be cancelled, leaving Close as the only exit.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			if(dialog!=null)dialog.dismiss();
			new AlertDialog.Builder(ExternalAuthActivity.this)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle("認証失敗!")
			.setMessage("サーバー認証に失敗しました。\nネットワークに接続できなかった可能性があります。設定をご確認くださいませ。"+errorCode)
			.setPositiveButton("Close", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ExternalAuthActivity.this.finish();
					GS.killProcess();
				}
			})
			.create()
			.show();
		}
	};
	
	private static ProgressDialog dialog;
	/**
	 * Static; holds the suffix appended to the alert text.
	 */
	private static String errorCode="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		GS.ma = this;
		TextMgr.addConsoleBufferSp(this, "onCreate()");
		super.onCreate(savedInstanceState);
		
		// Index 1 is the value compared and sent, index 2 the base URL; any other field count
		// fails immediately.
		final String[] aryCb = Common.splitToStringAry(GS.mapArgs.get("cb"), ",");
		if(aryCb.length!=3){
			handler.sendEmptyMessage(0);
		}
		else{
			String onepassKeep = "";
			final SharedPreferences pref = this.getSharedPreferences("Dlsite.com", Context.MODE_PRIVATE);
			if(pref!=null) onepassKeep = pref.getString(GS.argsTitleId, "");
			// An empty saved value never matches, so a first run always contacts the server.
			if(!onepassKeep.equals("") && onepassKeep.equals(aryCb[1])){
				// success
				finish();
			}
			else{
				dialog = new ProgressDialog(GS.ma);
				dialog.setMessage("Please wait. Now authorization.");
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog.setCancelable(false);
				dialog.show();
				
				Thread transmitThread = new Thread(new Runnable(){
					public void run() {
						try{
							// For title id A and field B the query becomes ?p=A%2CB.
							final byte[] responsebody = DownloadUtil.download(
									aryCb[2]+
									"?p="+URLEncoder.encode(GS.argsTitleId+","+aryCb[1], "SJIS"),
									1
							);
							
							if(responsebody!=null && new String(responsebody,"SJIS").trim().equals("dloe00000")){
								// success
								SharedPreferences.Editor editor = pref.edit();
								editor.putString(GS.argsTitleId, aryCb[1]);
								editor.commit();
								TitleMenuActivity.bExternalAuthFinished = true;
								ExternalAuthActivity.this.finish();
							}
							else{
								// "dloe" plus five digits is shown as an error code; null or other
								// replies show none.
								if(responsebody!=null && new String(responsebody,"SJIS").trim().matches("dloe[0-9]{5}")){
									errorCode = "\nエラーコード:"+ new String(responsebody,"SJIS").trim();
								}
								else{
									errorCode = "";
								}
								handler.sendEmptyMessage(0);
							}
						}
						catch(Exception ex){
							handler.sendEmptyMessage(0);
						}
					}
				});
				transmitThread.start();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		TextMgr.addConsoleBufferSp(this, "onDestroy()");
		super.onDestroy();
		// Clears the static dialog so a later instance holds no stale reference.
		if (dialog != null) dialog.dismiss();
		dialog = null;
		handler = null;
	}
}
