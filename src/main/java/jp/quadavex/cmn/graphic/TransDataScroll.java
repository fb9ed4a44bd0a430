/*
 * Runs a slide transition in which the current screen and the incoming screen move across the
 * window. init() reads delay, time, from and stay, works out how far the current screen travels
 * and where the incoming one starts, and decides which screen is drawn underneath. Each next()
 * call first uses up delayCount steps at step 0. It then advances one step and draws both
 * backgrounds and all foreground layers at offsets interpolated between those values. It returns
 * false once the step passes transCount.
 */
package jp.quadavex.cmn.graphic;

import java.util.HashMap;

import jp.quadavex.cmn.util.CD;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.SM;
import jp.quadavex.cmn.worker.StepExecuter;

//=========================================
//スクロールのトランジション用メモリ
public class TransDataScroll implements TransData{
	ImageMover.InTrans inTrans=new ImageMover.InTrans();	// トランジション用情報
	int				time;						// 時間（ミリ秒）
	/**
	 * delay is in milliseconds. delayCount is the same delay converted to steps, and
	 * delayCountExec counts next() calls against it.
	 */
	int				delay,delayCount,delayCountExec;// ディレイカウントまではスタックの読込間隔で待つ
	int				transCount,transCountExec;	// トランジション回数　開始値(transCount)　と　実行値(transCountExec)
	String			from,stay;					// 動作方向、固定する側
	MagImage[]		sortedOutForeImages;		// 変化前の前景レイヤーイメージ配列の参照値
	MagImage[]		sortedInForeImages;			// 変化後の前景レイヤーイメージ配列の参照値
	/**
	 * These stay 0 unless init() sets them, and a zero value means that screen does not move on
	 * that axis.
	 */
	int				faceEndX,faceEndY, inFromX,inFromY;	// 現画面の移動終了位置と次画面の移動開始位置
	/**
	 * Index 0 is drawn underneath and index 1 on top. init() fills backs and foreArys; next()
	 * fills shiftV and shiftH each step.
	 */
	MagImage[] backs = new MagImage[2];
	MagImage[][] foreArys = new MagImage[2][];
	int   [] shiftV=new int[2], shiftH=new int[2];

	HashMap<String, String> hmTrans;		// トランジションのtagデータ

	int execType; 

	/**
	　* コンストラクタ
	　* @param ht HashMap<String, String>
	　* @param execType ExecType型int値
	　*/
	TransDataScroll(HashMap<String,String> ht, int execType){
		hmTrans	= ht;
		this.execType = execType;
	}

	/**
	 * 初期化
	 * @return 成功したらtrue、失敗したらfalse
	 */
	public boolean init() {try{
		// パラメータ取得
		this.delay = hmTrans.get("delay")==null ? 0 : Integer.parseInt(hmTrans.get("delay"));
		this.time  = hmTrans.get("time") ==null ? 1500: Integer.parseInt(hmTrans.get("time") );
		this.transCount= ImageMover.calcTransCount(hmTrans.get("time"),ImageMover.timeMgrCross);
		this.transCount= this.transCount==0			?1:this.transCount;
		// The delay is converted to steps with the same time manager as the duration, and a zero
		// delay gives zero steps.
		this.delayCount= this.delay	 ==	0			?0:ImageMover.calcTransCount(hmTrans.get("delay"),ImageMover.timeMgrCross);
		if(StepExecuter.isSkipModeNow()) this.delayCount = 0;// スキップモードならディレイなし
		ImageMover.inSetting(hmTrans,execType,this.inTrans);
		
		Graphicer g	= Graphicer.getInstance();

		// ゲーム画面サイズ
		int bottmMax= SM.SCALE_ORG_HEIGHT;
		int rightMax= SM.SCALE_ORG_WIDTH;
		// Defaults are from left and nostay. An unknown from or stay value leaves every offset at
		// 0, so nothing moves.
		this.from = hmTrans.get("from") ==null?"left"   :hmTrans.get("from");
		this.stay = hmTrans.get("stay") ==null?"nostay" :hmTrans.get("stay");

		// 両画面が移動
		if(this.stay.equals("nostay")){
			// Example for nostay from left: the current screen ends at +width, and the incoming
			// one starts at -width and slides to 0.
			if(this.from.equals("left")){// 左へ
				this.faceEndX= rightMax;
				this.inFromX = this.faceEndX*-1;	// 左から入
			}
			if(this.from.equals("top")){// 上へ
				this.faceEndY= bottmMax;			// 現画面表示ウィンドウ上方向移動
				this.inFromY = this.faceEndY*-1;	// 上向き位置から
			}
			if(this.from.equals("right")){// 右へ
				this.faceEndX= rightMax*-1;
				this.inFromX = rightMax;
			}
			if(this.from.equals("bottom")){// 下へ
				this.faceEndY= bottmMax*-1;
				this.inFromY = bottmMax;
			}
		// 次画面は固定、現画面が出ていく
		}else if(this.stay.equals("stayback")){
			// stayback moves only the current screen, and the incoming start offsets stay 0.
			if(this.from.equals("left")){// 左へ
				this.faceEndX= rightMax;
			}
			if(this.from.equals("top")){// 上へ
				this.faceEndY= bottmMax;			// 現画面表示ウィンドウ上方向移動
			}
			if(this.from.equals("right")){// 右へ
				this.faceEndX= rightMax*-1;
			}
			if(this.from.equals("bottom")){// 下へ
				this.faceEndY= bottmMax*-1;
			}
		// 現画面は固定、次画面が入ってくる
		}else if(this.stay.equals("stayfore")){
			// stayfore moves only the incoming screen, and the current end offsets stay 0.
			if(this.from.equals("left")){// 左へ
				this.inFromX = (rightMax)*-1;
			}
			if(this.from.equals("top")){// 上へ
				this.inFromY = (bottmMax)*-1;
			}
			if(this.from.equals("right")){// 右へ
				this.inFromX = (rightMax);
			}
			if(this.from.equals("bottom")){// 下へ
				this.inFromY = (bottmMax);
			}
		}//if
		
		// 前景レイヤーのデータ保存　All指定
		this.sortedOutForeImages = g.sortLayersByIndex(g.getFaceForeImages());//変化前の前景レイヤーイメージ配列の参照値、値を変化させない
		this.sortedInForeImages = g.sortLayersByIndex(inTrans.inForeImages);

		// With stayback the incoming screen lies underneath and the current screen slides off
		// above it. Otherwise the incoming screen slides in over the current one.
		if(stay.equals("stayback")){
			backs[0] = inTrans.inBackImage;backs[1]=g.getFaceBackImage();
			foreArys[0] = sortedInForeImages;foreArys[1]=this.sortedOutForeImages;
		}else{
			backs[0] = g.getFaceBackImage();backs[1]=inTrans.inBackImage;
			foreArys[0] = this.sortedOutForeImages;foreArys[1]=sortedInForeImages;
		}//if　[0]が下、[1]が上に描画される
		
		return true;
	}catch(Exception ex){
		Common.ePrintStackTrace(ex);
		Common.putLogWarning("TransDataScroll",ex.getMessage()+"\nht="+hmTrans.toString());
		return false;
	}}

	/**
	 * Setting the executed count to the total makes the next next() call pass transCount and
	 * return false.
	 */
	public void stop(){this.delayCount=0; this.transCountExec= this.transCount;}

	/**
	 * メイン処理　スクロールの実体
	 */
	public boolean next(){
	try{
		// Each call during the delay counts one delay step and holds transCountExec at 0, so both
		// screens are drawn at their start offsets.
		if(this.delayCount > this.delayCountExec++){// ディレイカウント中
			this.transCountExec=0;	//	0から開始
		}else if(this.transCount < ++this.transCountExec)
			return false; // 回数を超えたら終了
		
		TextMgr tm=TextMgr.getInstance();
		Graphicer g=Graphicer.getInstance();
		
		//　画像を動かす
		int shiftFaceH=(this.faceEndX*transCountExec/(this.transCount+1 ))	; //現画面の移動　0..終端
		int shiftFaceV=(this.faceEndY*transCountExec/(this.transCount+1 ))	; //現画面の移動　0..終端
		int shiftInH=(this.inFromX+(0-this.inFromX)*transCountExec/(this.transCount+1))	; //次画面の移動　開始位置..0
		int shiftInV=(this.inFromY+(0-this.inFromY)*transCountExec/(this.transCount+1))	; //次画面の移動　開始位置..0

		if(stay.equals("stayback")){
			shiftV[0] = shiftInV; shiftV[1]=shiftFaceV; shiftH[0] = shiftInH; shiftH[1]=shiftFaceH;
		}else{
			shiftV[0] = shiftFaceV; shiftV[1]=shiftInV; shiftH[0] = shiftFaceH; shiftH[1]=shiftInH;
		}
		
		//Back描画
		if(g.getFaceBackImage()==inTrans.inBackImage){
			g.imageToGraphics(g.getFaceBackImage(),255, CD.PUT_IMAGE_TYPE_BI);
		}else{			
			g.imageToGraphics(backs[0],255, shiftV[0], shiftH[0], CD.PUT_IMAGE_TYPE_BI);	//下側のBack
		}//if
		
		int i;
		for(i=0;i<g.nImageLayer;i++){
			//下側のForegraund、次バックと現バックが同じならここでは描画しない
			if((this.sortedOutForeImages[i].bVisible || this.sortedInForeImages[i].bVisible) && 
				this.sortedOutForeImages[i] != this.sortedInForeImages[i] && 
				g.getFaceBackImage() != inTrans.inBackImage )
						g.imageToGraphics(foreArys[0][i],255, shiftV[0], shiftH[0]);	//変化した場合は下側の前景を描画
		}//for
		
		//　上側のBack
		if(g.getFaceBackImage()!=inTrans.inBackImage) //次バックと現バックが同じなら省略
			g.imageToGraphics(backs[1],255, shiftV[1], shiftH[1], CD.PUT_IMAGE_TYPE_BI);
		//　上側のForeグラウンド
		for(i=0;i<g.nImageLayer;i++){
			if(this.sortedOutForeImages[i].bVisible || this.sortedInForeImages[i].bVisible){
				// アウトとインが同じなら移動せずに表示
				if(this.sortedOutForeImages[i]==this.sortedInForeImages[i]) 
						g.imageToGraphics(this.sortedOutForeImages[i],255);
				else{// バックが同じ場合は下側の前景もここで描画
				   if(g.getFaceBackImage() == inTrans.inBackImage)
						g.imageToGraphics(foreArys[0][i],255, shiftV[0], shiftH[0]);	//下側の前景を描画
				   g.imageToGraphics(foreArys[1][i],255, shiftV[1], shiftH[1]);
				}//if
			}//if
		}//for
		//	テキストレイバックを戻す
		for(i=0;i<tm.getNTextLayer();i++) inTrans.inTexts[i].showBackImage(255);
		
		return true;
	}catch(Exception ex){
		Common.ePrintStackTrace(ex);
		return false;
	}}//next()
	
	public int getTransCount() {return this.transCount;}
	public int getDelayCount() {return this.delayCount;}
	public ImageMover.InTrans getInTrans(){return this.inTrans;}
	/**
	 * Returns an empty layer name, and isTransAllLayers() returns true, because every layer
	 * scrolls.
	 */
	public String getTransLayer(){return "";} // フルトランジション
	public int    getExecType(){return this.execType;}
	public boolean isTransAllLayers() {return true;}

}//class TransDataScroll
