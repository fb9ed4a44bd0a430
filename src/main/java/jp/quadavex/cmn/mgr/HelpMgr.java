/*
 * Builds the in-game help dialog from localized help sections written as HTML-like markup. Most
 * sections are fixed strings built when the class is first initialized, and two are templates that
 * are filled with storage paths on every call. apper joins all sections in display order, adding
 * the debug section only while GS.bModeDebug is set, and parses the result with Html.fromHtml into
 * a TextView inside a themed Dialog. Every static string reads resources through GS.ma, so GS.ma
 * must be set before HelpMgr is first touched. The dialog is returned unshown, and dismissing it
 * restarts the StepExecuter timer when GS.ma is a GameMainActivity.
 */
package jp.quadavex.cmn.mgr;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import jp.quadavex.cmn.CustomApplication;
import jp.quadavex.cmn.RR;
import jp.quadavex.cmn.activity.GameMainActivity;
import jp.quadavex.cmn.util.CD;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.Digest;
import jp.quadavex.cmn.util.FileUtil;
import jp.quadavex.cmn.util.GS;
import jp.quadavex.cmn.worker.StepExecuter;

/*----------------------------------------------------------------------------*/
/* Helpマネージャー
*/
/*-----------------------------------------------------------------------------*/
public class HelpMgr {

    /**
     * Each section follows one pattern: a heading in #00ffff, then lines prefixed by the
     * java_src_30 or java_src_50 resource, with highlighted terms in #ffff99 and side notes in
     * #999999. Every line ends with <br> so that fromHtml breaks it. All lookups run once during
     * class initialization. If GS.ma is null at that moment, the initializer throws and the class
     * cannot be used afterwards, and later resource or locale changes never reach these strings.
     */
    private static final String helpText =
"<font color=\"#00ffff\">"+GS.ma.getString(RR.getId("string.java_src_40"))+GS.ma.getString(RR.getId("string.java_help_mgr_10"))+"</font>"+"<br>"
+GS.ma.getString(RR.getId("string.java_src_30"))+GS.ma.getString(RR.getId("string.java_help_mgr_20"))+"<br>"
+GS.ma.getString(RR.getId("string.java_src_50"))+"<font color=\"#ffff99\">"+GS.ma.getString(RR.getId("string.java_help_mgr_30"))+"</font>"+GS.ma.getString(RR.getId("string.java_help_mgr_40"))+"<br>"
+GS.ma.getString(RR.getId("string.java_src_50"))+"<font color=\"#999999\">("+GS.ma.getString(RR.getId("string.java_help_mgr_50"))+")</font><br>"
+GS.ma.getString(RR.getId("string.java_src_50"))+"<font color=\"#ffff99\">"+GS.ma.getString(RR.getId("string.java_help_mgr_60"))+"</font>"+GS.ma.getString(RR.getId("string.java_help_mgr_70"))+"<br>"
+GS.ma.getString(RR.getId("string.java_src_50"))+"<font color=\"#999999\">("+GS.ma.getString(RR.getId("string.java_help_mgr_80"))+")</font><br>"
+GS.ma.getString(RR.getId("string.java_src_50"))+"<font color=\"#ffff99\">"+GS.ma.getString(RR.getId("string.java_help_mgr_90"))+"</font>"+GS.ma.getString(RR.getId("string.java_help_mgr_100"))+"<br>"
+GS.ma.getString(RR.getId("string.java_src_50"))+"<font color=\"#999999\">("+GS.ma.getString(RR.getId("string.java_help_mgr_110"))+")</font><br>"
+GS.ma.getString(RR.getId("string.java_src_50"))+"<font color=\"#ffff99\">"+GS.ma.getString(RR.getId("string.java_help_mgr_120"))+"</font>"+GS.ma.getString(RR.getId("string.java_help_mgr_130"))+"<br>"
+GS.ma.getString(RR.getId("string.java_src_50"))+"<font color=\"#ffff99\">"+GS.ma.getString(RR.getId("string.java_help_mgr_140"))+"</font>"+GS.ma.getString(RR.getId("string.java_help_mgr_170"))+"<br>"
+GS.ma.getString(RR.getId("string.java_src_50"))+"<font color=\"#ffff99\">"+GS.ma.getString(RR.getId("string.java_help_mgr_160"))+"</font>"+GS.ma.getString(RR.getId("string.java_help_mgr_170"))+"<br>"
+GS.ma.getString(RR.getId("string.java_src_30"))+GS.ma.getString(RR.getId("string.java_help_mgr_180"))+"<br>"
+GS.ma.getString(RR.getId("string.java_src_50"))+"<font color=\"#ffff99\">"+GS.ma.getString(RR.getId("string.java_help_mgr_190"))+"</font>"+GS.ma.getString(RR.getId("string.java_help_mgr_200"))+"<br>"
+GS.ma.getString(RR.getId("string.java_src_30"))+GS.ma.getString(RR.getId("string.java_help_mgr_210"))+"<br>"
+GS.ma.getString(RR.getId("string.java_src_50"))+GS.ma.getString(RR.getId("string.java_help_mgr_220"))+"<font color=\"#ffff99\">"+GS.ma.getString(RR.getId("string.java_help_mgr_230"))+"</font>"+GS.ma.getString(RR.getId("string.java_help_mgr_240"))+"<br>"
;

    /**
     * This section and every later one start with <br>. Because the section before it already ends
     * with <br>, sections are separated by a blank line, while helpText at the top has no leading
     * break. java_help_mgr_320 is shared by two lines, so editing that resource changes both.
     */
    private static final String helpTextCg =
"<br>"+
"<font color=\"#00ffff\">"+GS.ma.getString(RR.getId("string.java_src_40"))+GS.ma.getString(RR.getId("string.java_help_mgr_250"))+"</font>"+"<br>"
+GS.ma.getString(RR.getId("string.java_src_30"))+"<font color=\"#ffff99\">"+GS.ma.getString(RR.getId("string.java_help_mgr_260"))+"</font>"+GS.ma.getString(RR.getId("string.java_help_mgr_270"))+"<br>"
+GS.ma.getString(RR.getId("string.java_src_30"))+"<font color=\"#ffff99\">"+GS.ma.getString(RR.getId("string.java_help_mgr_280"))+"</font>"+GS.ma.getString(RR.getId("string.java_help_mgr_320"))+"<font color=\"#999999\">("+GS.ma.getString(RR.getId("string.java_help_mgr_300"))+")</font><br>"
+GS.ma.getString(RR.getId("string.java_src_30"))+"<font color=\"#ffff99\">"+GS.ma.getString(RR.getId("string.java_help_mgr_310"))+"</font>"+GS.ma.getString(RR.getId("string.java_help_mgr_320"))+"<font color=\"#999999\">("+GS.ma.getString(RR.getId("string.java_help_mgr_330"))+")</font><br>"
+GS.ma.getString(RR.getId("string.java_src_30"))+"<font color=\"#ffff99\">"+GS.ma.getString(RR.getId("string.java_help_mgr_340"))+"</font>"+GS.ma.getString(RR.getId("string.java_help_mgr_350"))+"<br>"
;

    /**
     * This is a raw template that apper never uses directly. It is read only through
     * getHelpTextSaveLoad, which passes it to Common.stringFormat together with the save-data
     * path.
     */
    private static final String helpTextSaveLoad =
"<br>"+
"<font color=\"#00ffff\">"+GS.ma.getString(RR.getId("string.java_src_40"))+GS.ma.getString(RR.getId("string.java_help_mgr_360"))+"</font><br>"+
GS.ma.getString(RR.getId("string.java_src_30"))+"100"+GS.ma.getString(RR.getId("string.java_help_mgr_370"))+"<br>"+
GS.ma.getString(RR.getId("string.java_src_30"))+"3"+GS.ma.getString(RR.getId("string.java_help_mgr_380"))+"<br>"+
GS.ma.getString(RR.getId("string.java_src_30"))+GS.ma.getString(RR.getId("string.java_help_mgr_390"))+"<font color=\"#ccffff\">"+GS.ma.getString(RR.getId("string.java_help_mgr_400"))+"</font>"+GS.ma.getString(RR.getId("string.java_help_mgr_830"))+"<br>"+
GS.ma.getString(RR.getId("string.java_src_30"))+GS.ma.getString(RR.getId("string.java_help_mgr_420"))+"<font color=\"#ccffff\">"+GS.ma.getString(RR.getId("string.java_help_mgr_430"))+"</font>"+GS.ma.getString(RR.getId("string.java_help_mgr_830"))+"<br>"+
GS.ma.getString(RR.getId("string.java_src_30"))+GS.ma.getString(RR.getId("string.java_help_mgr_450"))+"<font color=\"#ccffff\">"+GS.ma.getString(RR.getId("string.java_help_mgr_460"))+"</font>"+GS.ma.getString(RR.getId("string.java_help_mgr_830"))+"<br>"
;

    /**
     * java_help_mgr_540 is inserted five times, always in the #ccffff highlight, so changing that
     * one resource changes every occurrence. The fifth line has no <br> at its end, so it and the
     * last line render as one displayed line.
     */
    private static final String helpTextAutoSave =
"<br>"+
"<font color=\"#00ffff\">"+GS.ma.getString(RR.getId("string.java_src_40"))+GS.ma.getString(RR.getId("string.java_help_mgr_480"))+"</font><br>"+
GS.ma.getString(RR.getId("string.java_help_mgr_490"))+"<br>"+
GS.ma.getString(RR.getId("string.java_help_mgr_500"))+GS.ma.getString(RR.getId("string.java_help_mgr_510"))+"<font color=\"#ccffff\">"+GS.ma.getString(RR.getId("string.java_help_mgr_540"))+"</font>"+GS.ma.getString(RR.getId("string.java_help_mgr_530"))+"<br>"+
"<font color=\"#ccffff\">"+GS.ma.getString(RR.getId("string.java_help_mgr_540"))+"</font>"+GS.ma.getString(RR.getId("string.java_help_mgr_550"))+GS.ma.getString(RR.getId("string.java_help_mgr_560"))+"<font color=\"#ccffff\">"+GS.ma.getString(RR.getId("string.java_help_mgr_540"))+"</font>"+GS.ma.getString(RR.getId("string.java_help_mgr_580"))+"<br>"+
"<font color=\"#ffcc33\">"+GS.ma.getString(RR.getId("string.java_help_mgr_590"))+"</font>"+GS.ma.getString(RR.getId("string.java_help_mgr_600"))+"<font color=\"#ccffff\">"+GS.ma.getString(RR.getId("string.java_help_mgr_540"))+"</font>"+GS.ma.getString(RR.getId("string.java_help_mgr_620"))+
"<font color=\"#ccffff\">"+GS.ma.getString(RR.getId("string.java_help_mgr_540"))+"</font>"+GS.ma.getString(RR.getId("string.java_help_mgr_640"))+GS.ma.getString(RR.getId("string.java_help_mgr_650"))+"<br>"
;

    /**
     * The continue section is one paragraph that highlights two terms in #ccffff.
     */
    private static final String helpTextContinue =
"<br>"+
"<font color=\"#00ffff\">"+GS.ma.getString(RR.getId("string.java_src_40"))+GS.ma.getString(RR.getId("string.java_help_mgr_660"))+"</font><br>"+
GS.ma.getString(RR.getId("string.java_help_mgr_670"))+"<font color=\"#ccffff\">"+GS.ma.getString(RR.getId("string.java_help_mgr_680"))+"</font>"+GS.ma.getString(RR.getId("string.java_help_mgr_690"))+GS.ma.getString(RR.getId("string.java_help_mgr_700"))+"<font color=\"#ccffff\">"+
GS.ma.getString(RR.getId("string.java_help_mgr_710"))+"</font>"+GS.ma.getString(RR.getId("string.java_help_mgr_720"))+"<br>"
;

    /**
     * The Common check runs only once, at class initialization, so the start of the first body
     * line is fixed for the life of the process. That start is an empty string when the check is
     * true; otherwise string concatenation turns the int 4 into the text "4".
     */
    private static final String helpTextQuality =
"<br>"+
"<font color=\"#00ffff\">"+GS.ma.getString(RR.getId("string.java_src_40"))+GS.ma.getString(RR.getId("string.java_help_mgr_730"))+"</font><br>"+
(Common.isMangagamer()?"":4)+GS.ma.getString(RR.getId("string.java_help_mgr_740"))+"<font color=\"#ccffff\">"+GS.ma.getString(RR.getId("string.java_help_mgr_750"))+"</font>"+GS.ma.getString(RR.getId("string.java_help_mgr_760"))+
GS.ma.getString(RR.getId("string.java_help_mgr_770"))+"<br>"+
GS.ma.getString(RR.getId("string.java_help_mgr_780"))+"<br>"+
GS.ma.getString(RR.getId("string.java_help_mgr_790"))+"<br>"
;

    /**
     * This is a template for the SD-card section and is filled by getHelpTextKeepSd with the SD
     * base directory. It reuses java_help_mgr_460 and java_help_mgr_830 from the save/load
     * section, so edits to those resources affect both sections.
     */
    private static String helpTextKeepSd =
"<br>"+
"<font color=\"#00ffff\">"+GS.ma.getString(RR.getId("string.java_src_40"))+GS.ma.getString(RR.getId("string.java_help_mgr_800"))+"</font><br>"+
GS.ma.getString(RR.getId("string.java_help_mgr_810"))+GS.ma.getString(RR.getId("string.java_help_mgr_820"))+"<font color=\"#ccffff\">"+GS.ma.getString(RR.getId("string.java_help_mgr_460"))+"</font>"+GS.ma.getString(RR.getId("string.java_help_mgr_830"))+"<br>"
;

    /**
     * The three body fragments are joined with no markup between them, so they render as a single
     * line ending in one break.
     */
    private static final String helpTextBatchDl =
"<br>"+
"<font color=\"#00ffff\">"+GS.ma.getString(RR.getId("string.java_src_40"))+GS.ma.getString(RR.getId("string.java_help_mgr_840"))+"</font><br>"+
GS.ma.getString(RR.getId("string.java_help_mgr_850"))+GS.ma.getString(RR.getId("string.java_help_mgr_860"))+
GS.ma.getString(RR.getId("string.java_help_mgr_870"))+"<br>"
;

    /**
     * This is evaluated once at class initialization. When the Common check is true, the whole
     * section, including its leading <br>, becomes the empty string and adds nothing to apper's
     * concatenation.
     */
    private static final String helpTextDelete =
(Common.isMangagamer()?"":
"<br>"+
"<font color=\"#00ffff\">"+GS.ma.getString(RR.getId("string.java_src_40"))+GS.ma.getString(RR.getId("string.java_help_mgr_880"))+"</font><br>"+
GS.ma.getString(RR.getId("string.java_help_mgr_890"))+"<font color=\"#ccffff\">"+GS.ma.getString(RR.getId("string.java_help_mgr_900"))+"</font>"+GS.ma.getString(RR.getId("string.java_help_mgr_910"))+"<br>"+
GS.ma.getString(RR.getId("string.java_src_30"))+"<font color=\"#ffff99\">"+GS.ma.getString(RR.getId("string.java_help_mgr_920"))+"</font><br>"+
GS.ma.getString(RR.getId("string.java_src_50"))+GS.ma.getString(RR.getId("string.java_help_mgr_930"))+"<br>"+
GS.ma.getString(RR.getId("string.java_src_30"))+"<font color=\"#ffff99\">"+GS.ma.getString(RR.getId("string.java_help_mgr_940"))+"</font><br>"+
GS.ma.getString(RR.getId("string.java_src_50"))+GS.ma.getString(RR.getId("string.java_help_mgr_950"))+"<br>"+
GS.ma.getString(RR.getId("string.java_src_30"))+"<font color=\"#ffff99\">"+GS.ma.getString(RR.getId("string.java_help_mgr_960"))+"</font><br>"+
GS.ma.getString(RR.getId("string.java_src_50"))+GS.ma.getString(RR.getId("string.java_help_mgr_970"))+"<br>"+
GS.ma.getString(RR.getId("string.java_src_30"))+"<font color=\"#ffff99\">"+GS.ma.getString(RR.getId("string.java_help_mgr_980"))+"</font><br>"+
GS.ma.getString(RR.getId("string.java_src_50"))+GS.ma.getString(RR.getId("string.java_help_mgr_990"))+"<br>"
);

    /**
     * This is a one-line section with a heading, placed just before the optional debug section.
     */
    private static final String helpUniversalEffect =
"<br>"+
"<font color=\"#00ffff\">"+GS.ma.getString(RR.getId("string.java_src_40"))+GS.ma.getString(RR.getId("string.java_help_mgr_1000"))+"</font><br>"+GS.ma.getString(RR.getId("string.java_help_mgr_1010"))+"<br>"
;

    /**
     * apper appends this section only while GS.bModeDebug is true. Most of its text is inline
     * Japanese literals rather than resources, so it does not change with the locale. It still
     * borrows the java_help_mgr_420, 220, 340 and 740 fragments and the java_src_30 prefix.
     */
    private static final String helpDebug =
"<br>"+
"<font color=\"#00ffff\">■『デバッグ機能』の簡単な説明</font><br>"+
"<font color=\"#ffff99\">★Init.sc,Title.ini消去</font><br>"+
"・Init.sc,Title.iniのみ消去します。Init.sc,Title.iniの調整時に使用します。CG、回想はクリアされます。素材、Saveデータはそのままです。"+GS.ma.getString(RR.getId("string.java_help_mgr_420"))+"実行です。<br>"+
"<font color=\"#ffff99\">★AutoRun</font><br>"+
"・選択肢が万遍なく選ばれるよう自動で選択し、Save/Loadを繰り返して勝手にドンドン進みます。ゲーム変数の内容も加味しますので、同じ場所の同じ選択肢でもゲーム変数の値が変わっていれば2度以上選択されます。全ての状態を網羅したら自動的に終了します。選択肢の組み合わせの選択肢バリエーションが多い場合は終了までかなりの時間を要します。終了しない場合はRandomをお勧めします。SkipモードもしくはAutoモードで実行する必要があります。AutoRunチェック時にCG一覧がクリアされます。シナリオの不備により警告メッセージが出ると一時停止します。<br>"+
"<font color=\"#ffff99\">★Random</font><br>"+
"・AutoRun時の選択肢の選択方法が変わります。こちらは"+GS.ma.getString(RR.getId("string.java_help_mgr_220"))+"ランダムに自動で選択し勝手にドンドン進みます。ただし完全にランダムで選択するのではなく選択していない"+GS.ma.getString(RR.getId("string.java_help_mgr_220"))+"優先して選択します。ENDまで行ったら「はじめから」から再度実行されます。終わりはありません。SkipモードもしくはAutoモードで実行する必要があります。シナリオの不備により警告メッセージが出ると一時停止します。<br>"+
"<font color=\"#ffff99\">★強制DL</font><br>"+
"・シナリオファイルのみ常にダウンロードします。SDカードに保存されていたシナリオファイルは上書きされます。画像、音声はSDカードに保存されていれば、ダウンロードされません（通常動作）。シナリオの調整をしている際にこのモードにします。<br>"+
"<font color=\"#ffff99\">★画面隠し</font><br>"+
"・画像ファイルを暗くします。テキストは通常です。通勤途中の電車内などでのデバッグ時に使用します。<br>"+
"<font color=\"#ffff99\">★StepByStep</font><br>"+
GS.ma.getString(RR.getId("string.java_src_30"))+GS.ma.getString(RR.getId("string.java_help_mgr_340"))+"にてシナリオが一行毎進みます。シナリオの細かな動きを確認する際に使用します。<br>"+
"<font color=\"#ffff99\">★警告Msg</font><br>"+
"・画像、音声ファイルが無かったり、シナリオタグが不正だったりした場合、ダイアログにてメッセージを出します。通常はOnにしておきますが、シナリオ作成の初期"+GS.ma.getString(RR.getId("string.java_help_mgr_740"))+"は邪魔なことが多いのでその場合はOffにします。<br>"+
"<font color=\"#ffff99\">★Mem情報</font><br>"+
"・メモリーの使用状況が表示されます。totalPssがトータル使用量になります（単位はKB）。使用量が100MB付近の状態が継続する場合、スクリプトや画像を見直すことをお勧めします。<br>"+
"<font color=\"#ffff99\">★デバッグ時独自の操作/動き</font><br>"+
"・Text履歴に実行されたスクリプトのログが出力されます。<br>"+
"・label行が自動的にsave蓄積されます。バックボタン2回連続タップで蓄積されたsaveが取り出されloadされます。ちょっと前に戻りたい時に使えます。連続して使えばドンドン前に戻ります。<br>"
;

    /*----------------------------------------------------------------------------*/
/* Helpを作成する。
*/
/*-----------------------------------------------------------------------------*/
    public static Dialog apper() {
        LayoutInflater inflater = LayoutInflater.from(CustomApplication.getStaticContext());
        // The view is inflated with the application context from CustomApplication, while the
        // Dialog below is built on GS.ma. Passing null as the parent means layout attributes on
        // the root of layout.help are ignored.
        View v = inflater.inflate(RR.getId("layout.help"), null);

        // Concatenation order is display order. The two templates are formatted on every call, so
        // a changed SD base directory appears in the next dialog. GS.bModeDebug is also read on
        // every call, but the other sections keep the text fixed when the class was loaded.
        final String txt = helpText+helpTextCg+getHelpTextSaveLoad()+helpTextAutoSave+helpTextContinue+helpTextQuality+getHelpTextKeepSd()+helpTextBatchDl+helpTextDelete+helpUniversalEffect+(GS.bModeDebug?helpDebug:"");

        TextView tv = (TextView)v.findViewById(RR.getId("id.HelpText"));
        // Links produced by fromHtml respond to taps only when the TextView uses
        // LinkMovementMethod.
        MovementMethod mmTemp = LinkMovementMethod.getInstance();
        tv.setMovementMethod(mmTemp);

        // fromHtml turns each <br> into a line break and each <font color> into a colored span, so
        // the colors above only appear after this parse.
        Spanned spa = Html.fromHtml(txt);
        tv.setText(spa);

        // The custom help theme styles the window. A new Dialog and view are created on every
        // call, so nothing is cached between openings.
        final Dialog dialog = new Dialog(GS.ma, RR.getId("style.Theme_CustomDialogHelp"));
        dialog.setContentView(v);

        // This listener runs on every dismissal, whether from the close image, the back key or any
        // other dismiss call. Cleanup therefore belongs here rather than in the click handler.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Only the game screen restarts the StepExecuter timer. When help is opened from
                // another activity, nothing is resumed.
                if( GS.ma instanceof GameMainActivity ) {
                    StepExecuter.startTimer();
                }
            }
        });

        View iv = v.findViewById(RR.getId("id.HelpCloseIv"));
        iv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Vibration feedback comes first; dismiss then fires the listener above, which may
                // restart the timer.
                Common.vibration();
                dialog.dismiss();
            }
        });

        // The dialog is not shown here. The caller must call show(), and each call returns a
        // separate dialog.
        return dialog;
    }

//---------------------------------------------------------------------
// getHelpTextKeepSdの作成
//---------------------------------------------------------------------
    public static String getHelpTextKeepSd() {
        // Fills the helpTextKeepSd template through Common.stringFormat with
        // FileUtil.gameBaseDirSd(). The directory is queried anew on each call, so the text
        // follows the current SD base directory.
        return
                Common.stringFormat(
                        helpTextKeepSd,
                        FileUtil.gameBaseDirSd());
    }


//---------------------------------------------------------------------
// helpTextSaveLoadを取得
//---------------------------------------------------------------------
    public static String getHelpTextSaveLoad() {
        // The save-data location is the SD base directory joined by plain concatenation with
        // Digest.filePathDigest of CD.DN_SAVE_DATA. No separator is added between them here, so
        // any path separator has to come from one of the two parts.
        return
                Common.stringFormat(
                        helpTextSaveLoad,
                        FileUtil.gameBaseDirSd() + Digest.filePathDigest(CD.DN_SAVE_DATA)
                );
    }
}
