/*
 * Runs a rule-image transition. init() reads delay and time with the universal time manager,
 * captures the sorted outgoing and incoming layers, and loads the rule image named by the rule
 * tag. If that file is missing, init() switches to a crossfade through ImageMover.trans. After
 * delayCount waiting steps, each next() call draws the incoming scene, a rule pass, the outgoing
 * scene and a second rule pass, both passes at the same falling alpha. Once the step passes
 * transCount, a final rule pass is drawn and false is returned.
 */
package jp.quadavex.cmn.graphic;

import java.util.HashMap;

import jp.quadavex.cmn.util.CD;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.worker.Slot;
import jp.quadavex.cmn.worker.StepExecuter;

public class TransDataUniv implements TransData{
	ImageMover.InTrans	inTrans=new ImageMover.InTrans();	//	トランジション用情報
	int					time;					   	//	時間（ミリ秒）
	int					delay,delayCount,delayCountExec;  //	ディレイカウントまではスタックの読込間隔で待つ
	int					transCount,transCountExec; 	//	トランジション回数　開始値(transCount)　と　実行値(transCountExec)
	MagImage			ruleImage0;				   	//	引数ファイルのルールイメージ
	MagImage[]			sortedOutForeImages;	   	//	変化前の前景レイヤーイメージ配列の参照値
	MagImage[]			sortedInForeImages;		   	//	変化後の前景レイヤーイメージ配列の参照値
	MagImage			inBackImageQuake=null;	   	//	揺れ用インバックイメージ
	MagImage			outBackImageQuake=null;	   	//	揺れ用アウトバックイメージ
	/** 描画に使うルールイメージのコピー */
	MagImage ruleImage1=new MagImage(),ruleImage2=new MagImage(),ruleImage3=new MagImage();

	//	テキストレイヤーのトランジション
	boolean				bFadeText=false;


	/* HashMap<String,String>として保存されたtagデータをそのまま保持。*/
	HashMap<String,String> hmTrans;	//	トランジションのtagデータ		

	int execType; 

	/**
	 * コンストラクタ
	 * @param ht HashMap<String, String>
	 * @param execType ExecType型int値
	 */
	TransDataUniv(HashMap<String,String> ht, int execType){
		hmTrans	= ht;
		this.execType= execType;
	}

	public boolean init() {
		try{
		Graphicer g = Graphicer.getInstance();
		
		this.delay			= hmTrans.get("delay")==null?0:Integer.parseInt(hmTrans.get("delay"));
		this.time			= hmTrans.get("time") ==null?1500:Integer.parseInt(hmTrans.get("time") );
		// ユニバーサルトランジション用のTimeManagerを使う
		this.transCount		= ImageMover.calcTransCount(hmTrans.get("time"),ImageMover.timeMgrUniv);
		this.transCount		= this.transCount==0?1:this.transCount;
		// The count is also stored in the shared ImageMover.transCount.
		ImageMover.transCount= this.transCount;	// ImageMoverにも回数を設定
		
		this.delayCount		= this.delay ==	0?0:ImageMover.calcTransCount(hmTrans.get("delay"),ImageMover.timeMgrUniv);
		if(StepExecuter.isSkipModeNow()) this.delayCount = 0;// スキップモードならディレイなし

		ImageMover.inSetting(hmTrans,execType,this.inTrans);

		//変化前の前景を配列に保存 全レイヤーコピー
		this.sortedOutForeImages = g.sortLayersByIndex(g.getFaceForeImages());
		//変化後の前景を配列に保存 全レイヤーコピー
		this.sortedInForeImages = g.sortLayersByIndex(inTrans.inForeImages);

		// 揺れのための元データを保存
		if(ImageMover.isQuakeNow()){
			inBackImageQuake 	= new MagImage();
			outBackImageQuake	= new MagImage();
			inBackImageQuake.copyToMeFrom(inTrans.inBackImage, false);
			outBackImageQuake.copyToMeFrom(g.getFaceBackImage(), false);
		}//if

		// ルールイメージ生成
		String rule=this.hmTrans.get("rule");
		this.ruleImage0 = Graphicer.getInstance().getRuleImage();
		this.ruleImage0.name	= rule;
		this.ruleImage0.imagePathOfSd = Slot.partsFilePathAtSd(rule,CD.PARTS_TYPE_RULE);

		// The rule image is used only when its file exists and the rule tag is present. It then
		// gets its size, is fixed at 0,0, is queued for binding and is copied into the three
		// drawing copies.
		if(MagImage.isExistBitmapAtStorage(this.ruleImage0.imagePathOfSd) && hmTrans.get("rule")!=null){
			this.ruleImage0.bmpSizeSetting();//	ルールイメージのサイズ設定
			this.ruleImage0.posX=this.ruleImage0.posY=0;// 座標固定
			Graphics.putBindRequestImage(ruleImage0);//バインドを依頼
			this.ruleImage1.copyToMeFrom(ruleImage0, false);
			this.ruleImage2.copyToMeFrom(ruleImage0, false);
			this.ruleImage3.copyToMeFrom(ruleImage0, false);
		}else{
			// The fallback clears the path, rewrites method to crossfade in the shared tag map,
			// restarts the transition through ImageMover.trans and returns false.
			Common.putLogWarning("ImageMover","RuleFile not found. " + this.ruleImage0.name);
			this.ruleImage0.imagePathOfSd="";//ルールファイルなしを意味する
			// クロスフェードに切り替え
			hmTrans.put("method","crossfade");
			ImageMover.trans(hmTrans);
			return false;
		}//if

		return true;
		}catch(Exception ex){
		Common.ePrintStackTrace(ex);
		Common.putLogWarning("TransDataUniv",ex.getMessage()+"\nht="+hmTrans.toString());
		return false;
	}}//init()

	public void stop(){this.delayCount=0; this.transCountExec= this.transCount;}
	
	/**
	 * メイン処理
	 */
	public boolean next(){
	try{
		TextMgr tm = TextMgr.getInstance();
		Graphicer g = Graphicer.getInstance();
		// During the delay transCountExec is held at 1. Without a delay, the first call raises it
		// from 0 to 1.
		if(this.delayCount > this.delayCountExec++){// ディレイカウント中
			this.transCountExec=1;	//	1から開始
		}else if(this.transCount < ++this.transCountExec){	//	インクリメント、比較
			// After the last step a RULE3 pass at alpha 0 is drawn and false is returned.
			g.imageToGraphics(ruleImage3,0, CD.PUT_IMAGE_TYPE_RULE3);//フルアウトトランジション
			return false;
		}//if
		
		//初回のみルールイメージを描画
		if(this.ruleImage0!=null){//ルールあり
			g.imageToGraphics(ruleImage0,255, CD.PUT_IMAGE_TYPE_RULE0);
			ruleImage0=null;	
		}//if
		
		// Example with transCount 4: steps 1 to 4 give 204, 153, 102, 51. Rounding up and dividing
		// by transCount+1 keep the value between 1 and 254.
		int outAlpha= 255-(int)Math.ceil((double)(this.transCountExec*255)/(this.transCount+1)); //　アウトアルファ（通常カウントは1から）
				
		//インBack
		if(ImageMover.isQuakeNow()) g.imageToGraphics(this.inBackImageQuake,255, CD.PUT_IMAGE_TYPE_BI); //インイメージBack
		// The incoming back and fore layers are drawn at full alpha with the current quake shift.
		g.imageToGraphics(this.inTrans.inBackImage,255, ImageMover.shiftV, ImageMover.shiftH, CD.PUT_IMAGE_TYPE_BI);

		//　INForeグラウンド
		for(int i=0;i<g.nImageLayer;i++){
			g.imageToGraphics(this.sortedInForeImages[i],255, ImageMover.shiftV, ImageMover.shiftH);
		}//for
		
		//	テキストレイバックを戻す
		for(int i=0;i<tm.getNTextLayer();i++) inTrans.inTexts[i].showBackImage(255);
		
		// ルールイメージ
		g.imageToGraphics(ruleImage1,outAlpha, CD.PUT_IMAGE_TYPE_RULE1);

		//表画像を復帰
		//アウトBack
		if(ImageMover.isQuakeNow()) g.imageToGraphics(this.outBackImageQuake,255, CD.PUT_IMAGE_TYPE_BI); //アウトイメージBack
		// The outgoing scene is redrawn over the incoming one and followed by the ruleImage2 pass
		// at the same outAlpha.
		g.imageToGraphics(g.getFaceBackImage(),255, ImageMover.shiftV, ImageMover.shiftH, CD.PUT_IMAGE_TYPE_BI);
	
		//　アウトForegraound
		for(int i=0;i<g.nImageLayer;i++){
			g.imageToGraphics(this.sortedOutForeImages[i],255, ImageMover.shiftV, ImageMover.shiftH);
		}//for
		
		for(int i=0;i<tm.getNTextLayer();i++) tm.getFaceTexts()[i].showBackImage(255);
		
		// ルールイメージ
		g.imageToGraphics(ruleImage2,outAlpha, CD.PUT_IMAGE_TYPE_RULE2);	//ルール画像を重ね描画
		return true;
	}catch(Exception ex){
		Common.ePrintStackTrace(ex);
		return false;
	}//try
	}//next()
	
	public int getTransCount() {return this.transCount;}
	public int getDelayCount() {return this.delayCount;}
	public ImageMover.InTrans getInTrans(){return this.inTrans;}

	public String getTransLayer(){return "";} // フルトランジション
	public int    getExecType(){return this.execType;}
	public boolean isTransAllLayers() {return true;}

}//class TransDataUniv
