/*
 * Runs a crossfade transition one frame per call. The constructor keeps the tag map and exec type.
 * init() reads the delay, time and layer, and loads the incoming images into inTrans. Each next()
 * call waits in wall-clock time until the delay has passed, then raises transCountExec by one and
 * blends outgoing and incoming background, foreground and text layers with complementary alphas.
 * next() returns false once the step passes transCount. init() must run before next(), and stop()
 * makes the following next() finish at once.
 */
package jp.quadavex.cmn.graphic;

import java.util.HashMap;

import jp.quadavex.cmn.util.CD;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.worker.StepExecuter;

/** クロスフェードのトランジション用メモリ */
public class TransDataCross implements TransData{
	/**
	 * Filled by ImageMover.inSetting in init(); holds the incoming back, fore and text images that
	 * next() fades in.
	 */
	ImageMover.InTrans inTrans=new ImageMover.InTrans();		//	トランジション用情報
	int			time;											//	時間(ミリ秒)
	int			delay;											//	ディレイ時間(ミリ秒)
	/**
	 * transCountExec starts at 0 and gains one on every next() call after the delay, so step 1 is
	 * the first drawn frame.
	 */
	int			transCount,transCountExec;						//	トランジション回数　開始値(transCount)　と　実行値(transCountExec)
	MagImage[]	outForeImages;									//	変化前の前景レイヤーイメージ配列の参照値
	/**
	 * Set only when bTransAllLayers is true; sorted by layer index, and next() finds each matching
	 * outgoing layer through layerNumber.
	 */
	MagImage[]	sortedInForeImages;								//	変化後の前景レイヤーイメージ配列の参照値
	/**
	 * The two quake copies are made in init() only while a quake is running and an incoming back
	 * image exists.
	 */
	MagImage	inBackImageQuake=null;							//	揺れ用イメージ
	MagImage	outBackImageQuake=null;							//	揺れ用イメージ
	String		transLayer;										//	対象レイヤ
	boolean		bTransAllLayers;								//	全レイヤ指定かどうかの判定
	/**
	 * Name of the first incoming fore image in single-layer mode; next() ends the transition if
	 * the incoming image's name no longer matches it.
	 */
	String		layerName;										//	トランジションするレイヤ名
	int			execType;										//	動作タイプ(ExecType~)

	//	タイマーのための開始時刻
	long		startTime;										//	ディレイの計測用に開始時間を保持	

	//	テキストレイヤーのトランジション
	boolean		bFadeText=false;								//	falseならテキストレイヤーには何もしない

	//	フェードで使うイメージ
	MagImage	outImage=null;									//	変化前の対象レイヤーイメージ

	/* HashMap<String,String>として保存されたtagデータをそのまま保持。*/
	HashMap<String,String> hmTrans;								//	トランジションのtagデータ		
	
	/** コンストラクタ */
	TransDataCross(HashMap<String,String> ht, int execType){
		hmTrans	= ht;
		this.execType= execType;
	}//TransDataCross()

	public boolean init() {
		try{
			TextMgr tm		= TextMgr.getInstance();
			Graphicer g	= Graphicer.getInstance();

			// Writes the default layer back into the tag map, so the later reads of hmTrans and
			// the warning log both see it.
			if(hmTrans.get("layer")==null) hmTrans.put("layer","base");

			this.delay			= hmTrans.get("delay")==null?0:Integer.parseInt(hmTrans.get("delay"));
			this.transLayer		= hmTrans.get("layer");
			this.time			= hmTrans.get("time")==null?1500:Integer.parseInt(hmTrans.get("time"));
			// The count comes from the raw time tag, which may be null, and not from the defaulted
			// time field. A zero result is raised to 1 so the inAlpha division in next() never
			// divides by zero.
			this.transCount		= ImageMover.calcTransCount(hmTrans.get("time"),ImageMover.timeMgrCross);
			this.transCount		= this.transCount==0?1:this.transCount;
			
			// In skip mode next() starts blending on its first call.
			if(StepExecuter.isSkipModeNow()) this.delay = 0;// スキップモードならディレイなし

			ImageMover.inSetting(hmTrans,execType,this.inTrans);

			// 全レイヤ指定?　インイメージが複数あればtrue 
			bTransAllLayers = inTrans.inForeImages!=null && inTrans.inForeImages.length>1;

			// With more than one incoming fore image every layer is crossfaded. Otherwise only the
			// fore-page image of transLayer is captured as the outgoing image.
			if(bTransAllLayers){
				// アウトイメージ配列
				this.outForeImages=g.getFaceForeImages();
				// インイメージ配列
				this.sortedInForeImages=g.sortLayersByIndex(inTrans.inForeImages);
			}else{
				outImage = g.magImageFromHt(new HashMap<String,String>(){{
					put("page" ,"fore");
					put("layer",transLayer);
				}},true,true);
		
				if(inTrans.inForeImages!=null && inTrans.inForeImages[0]!=null) layerName = inTrans.inForeImages[0].layerName;
			}
			
			// 揺れための元データを保存
			if(ImageMover.isQuakeNow() && inTrans.inBackImage!=null){
				inBackImageQuake 	= new MagImage();
				outBackImageQuake	= new MagImage();
				inBackImageQuake.copyToMeFrom(inTrans.inBackImage, false);
				outBackImageQuake.copyToMeFrom(g.getFaceBackImage(), false);
				inBackImageQuake.index= outBackImageQuake.index=-1000;
			}//if
			
			//	テキストレイヤーが変化していればフェードする
			for(int j=0;j<tm.getNTextLayer();j++){
				// Compares object references, so text fades only when a text layer object was
				// replaced, not when only its contents changed.
				if(tm.getFaceTexts()[j] != inTrans.inTexts[j]) {
					bFadeText=true;
					break;
				}
			}//for

			// 開始時刻を保存
			startTime = System.currentTimeMillis();

			return true;		

		}catch(Exception ex){
			// Any failure during setup is logged with the whole tag map, and false is returned.
			Common.ePrintStackTrace(ex);
			Common.putLogWarning("TransDataCross",ex.getMessage()+"\nht="+hmTrans.toString());
			return false;
		}
	}//init()

	/**
	 * Setting the executed count to the total makes the next next() call increment past transCount
	 * and return false without drawing.
	 */
	public void stop(){
		this.delay = 0;
		transCountExec = this.transCount;
	}//stop
	
	// メイン処理
	public boolean next(){
	try{
		// The delay is counted in milliseconds from startTime. While waiting, next() returns true
		// and draws nothing.
		if(startTime + delay > System.currentTimeMillis()) return true; // delay中なら何もしない
		
		// カウンタ変化
		if(transCount < ++transCountExec) return false; // 終了値を超えたら終了
		
		TextMgr tm		= TextMgr.getInstance();
		Graphicer g	= Graphicer.getInstance();

		// Example with transCount 4: steps 1 to 4 give inAlpha 63, 127, 191, 255 and outAlpha 192,
		// 128, 64, 0, so the last frame shows only the incoming images.
		int  inAlpha 	= ((transCountExec)*255/transCount); // インアルファ
		int  outAlpha = (255 - inAlpha);

		// Backグラフィックス合成＆描画
		if(inTrans.inBackImage!=null){
			// A changed back is drawn incoming first, then outgoing on top at outAlpha. If the
			// current back is visible, the incoming one stays at 255.
			if(isChangeImage(g.getFaceBackImage(),inTrans.inBackImage)){//Visibleなら揺れがあってもアルファは255のまま
				if(ImageMover.isQuakeNow()){
					g.imageToGraphics(this.inBackImageQuake, (g.getFaceBackImage().bVisible)?255:inAlpha, CD.PUT_IMAGE_TYPE_BI);
					g.imageToGraphics(this.outBackImageQuake,outAlpha, CD.PUT_IMAGE_TYPE_BI);
				}
				g.imageToGraphics(this.inTrans.inBackImage,   (g.getFaceBackImage().bVisible)?255:inAlpha, ImageMover.shiftV, ImageMover.shiftH, CD.PUT_IMAGE_TYPE_BI);
				g.imageToGraphics(g.getFaceBackImage(),outAlpha, ImageMover.shiftV, ImageMover.shiftH, CD.PUT_IMAGE_TYPE_BI);
			}else{// 変化ない場合は直接描画
				if(ImageMover.isQuakeNow()) g.imageToGraphics(this.outBackImageQuake,255, CD.PUT_IMAGE_TYPE_BI);
				g.imageToGraphics(g.getFaceBackImage(),255, ImageMover.shiftV, ImageMover.shiftH, CD.PUT_IMAGE_TYPE_BI);
			}//if
		}//inBackImage

		// forgraumndグラフィックス合成＆描画
		int lcount=(!bTransAllLayers)?(inTrans.inForeImages!=null)?1:0:g.nImageLayer;	//全レイヤならnImageLayer、それ以外は0か1
		for(int i=0;i<lcount;i++){
			MagImage inM=null,outM=null;
			if(bTransAllLayers){
				inM=sortedInForeImages[i];
				outM=outForeImages[inM.layerNumber];
			}else{ // 部分トランジション
				inM=inTrans.inForeImages[0];
				outM=outImage;
				// レイヤ名が同じか判定。同じなら続行、違うならイメージ表示なしにして終了
				if(layerName!=null && (inM.layerName==null || !layerName.equals(inM.layerName))){
					inTrans.inForeImages  = null;
					return false;
				}
			}//if			

			// A changed layer, or one whose index moved, is drawn in a mask pass and then a body
			// pass, outgoing before incoming in each pass.
			if(isChangeImage(outM,inM) || outM.index!=inM.index){
				g.imageToGraphics(outM,outAlpha, ImageMover.shiftV, ImageMover.shiftH, CD.PUT_IMAGE_TYPE_FI_MASK);
				g.imageToGraphics(inM, inAlpha,  ImageMover.shiftV, ImageMover.shiftH, CD.PUT_IMAGE_TYPE_FI_MASK);
				g.imageToGraphics(outM,outAlpha, ImageMover.shiftV, ImageMover.shiftH, CD.PUT_IMAGE_TYPE_FI_BODY);
				g.imageToGraphics(inM, inAlpha,  ImageMover.shiftV, ImageMover.shiftH, CD.PUT_IMAGE_TYPE_FI_BODY);
			}else{
				g.imageToGraphics(outM,255, ImageMover.shiftV, ImageMover.shiftH);// 変化ない場合は直接描画
			}//if
		}//for

		//　アウトテキスト
		if(bFadeText){
			try{
				// The text surface is locked and cleared before redrawing. The finally block
				// unlocks it even if a text layer throws.
				Graphics2.lock();Graphics2.clear();	//	ロックして消去
				for(int j=0;j<tm.getNTextLayer();j++){
					//	現在値が表示中且つイメージネームが同じ且つY同じならアルファ合成、違うならフェード
					if(tm.getFaceTexts()[j].bVisible && inTrans.inTexts[j].bVisible && 
							tm.getFaceTexts()[j].posY == inTrans.inTexts[j].posY && 
							tm.getFaceTexts()[j].miTextBack.name.equals(inTrans.inTexts[j].miTextBack.name)){
						// When both layers are visible at the same Y with the same back image
						// name, the back stays at 255. Only the text crossfades, or is drawn at
						// 255 if the layer object is unchanged.
						tm.getFaceTexts()[j].showBackImage(255);
						if(tm.getFaceTexts()[j] != inTrans.inTexts[j]){
							tm.getFaceTexts()[j].showText	(outAlpha, false);
							inTrans.inTexts	[j].showText(inAlpha,	false);
						}else{
							tm.getFaceTexts()[j].showText	(255, false);
						}//if
					}else{
						// Otherwise outgoing and incoming text layers both fade, with the second
						// argument set to true.
						tm.getFaceTexts()[j].showText	(outAlpha, true);
						inTrans.inTexts	[j].showText (inAlpha,  true);
					}//if
				}//for
			}catch(Exception ex){
				Common.ePrintStackTrace(ex);
			}finally{
				Graphics2.unlock(false);
			}//try
		}else{
			for(int j=0;j<tm.getNTextLayer();j++){
				tm.getFaceTexts()[j].showBackImage(255);
			}//for
		}//if

		return true;

	}catch(Exception ex){
		Common.ePrintStackTrace(ex);
		return false;
	}//try
	}//next()
	
		
	/**
	 * Returns true when either image is null or any compared attribute differs. Only when all of
	 * them match, including the color filter, are the picture lists compared.
	 */
	private boolean isChangeImage(MagImage mi1,MagImage mi2){
		boolean bSameImage=(mi1!=null && mi2!=null && mi1.bVisible==mi2.bVisible && mi1.name.equals(mi2.name) && 
				mi1.opacity==mi2.opacity && mi1.zoom==mi2.zoom && mi1.zoomh==mi2.zoomh && mi1.zoomv==mi2.zoomv &&
				mi1.posX==mi2.posX && mi1.posY==mi2.posY && mi1.clipX==mi2.clipX && mi1.clipY==mi2.clipY &&
				mi1.bFliplr==mi2.bFliplr && mi1.bFlipud==mi2.bFlipud && mi1.grayscale==mi2.grayscale &&
				mi1.blur==mi2.blur);
		return (bSameImage && mi1.colorFilterRGBA.equals(mi2.colorFilterRGBA))?isDiffPimage(mi1, mi2):true;
	}
	/**
	 * Two null lists count as equal. One null list or differing sizes count as different.
	 * Otherwise names are compared position by position, so the same names in a different order
	 * also count as different.
	 */
	private boolean isDiffPimage(MagImage mi1,MagImage mi2){
		if(       mi1.listImageP==null && mi2.listImageP==null) return false;
		else if(!(mi1.listImageP!=null && mi2.listImageP!=null)) return true; // 片方のみnullの場合
		else if(!(mi1.listImageP.size()==mi2.listImageP.size())) return true;
		for(int i=0;i<mi1.listImageP.size();i++)
			if(!mi1.listImageP.get(i).name.equals(mi2.listImageP.get(i).name)) return true;//ひとつでも異なる場合
		return false;
	}
	public int getTransCount() {return this.transCount;}
	public int getDelayCount() {return this.delay;}
	public ImageMover.InTrans getInTrans(){return this.inTrans;}
	public String getTransLayer(){return this.transLayer;}
	public int    getExecType(){return this.execType;}
	public boolean isTransAllLayers() {return this.bTransAllLayers;}

}//class TransDataCross
