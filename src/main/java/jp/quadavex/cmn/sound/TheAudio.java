/*
 * Plays one audio file at a time through a single MediaPlayer, and keeps a reversible transform on
 * the file's first bytes. start and errorLoop call unPatch to restore the file on disk before
 * handing its descriptor to the player. addPatch, patch and repairPatch put the transformed head
 * back. The state is told apart by the last four bytes of the file, which hold the version tag,
 * and by a copy of the transformed head stored just before that tag. Each stop, completion, error
 * or failed retry reports to SoundMgr.onCompletion with execType.
 */
package jp.quadavex.cmn.sound;

import android.media.MediaPlayer;
import android.os.Build;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import jp.quadavex.cmn.graphic.TextMgr;
import jp.quadavex.cmn.util.CD;
import jp.quadavex.cmn.util.Common;
import jp.quadavex.cmn.util.Crypt;
import jp.quadavex.cmn.util.Digest;
import jp.quadavex.cmn.util.GS;

/**
 * The same instance is the completion and error listener of its own player, so the callbacks and
 * the public calls share the fields path, bPlay and mediaPlayer.
 */
public class TheAudio implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
//__________________________________________________
{
    /**
     * These are the number of leading bytes that patchExec XORs, chosen by the version tag.
     */
    public static final int PATCH_CHANGE_LENGTH_VER1 = 256;
    public static final int PATCH_CHANGE_LENGTH_VER2 = 128;
    /**
     * This is the length of the transformed-head copy that addPatch stores before the version tag.
     */
    public static final int PATCH_END_LENGTH_VER2 = 4;
    /**
     * Files shorter than this are never transformed or checked, and it is also the size of the
     * head buffer read and written by every patch routine.
     */
    public static final int PATCH_LENGTH_MIN = 1024;

    private MediaPlayer mediaPlayer = new MediaPlayer();
    private String path;
    /**
     * This is passed unchanged to SoundMgr.onCompletion. Nothing in this class sets it.
     */
    protected int execType;

    private boolean bPlay = false;
    public String partFn = "";      //debug

    public HashMap<String, String> hmExecParam;
    /**
     * unPatch(String) adds one entry per call, so a repeated or looped track appears again each
     * time.
     */
    ArrayList<String> listPlayedAudio = new ArrayList<String>();

    //__________________________________________________
    //! イベントリスナー連携
    public TheAudio()
    //__________________________________________________
    {
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    //__________________________________________________
    //! 音量の設定 0-100;
    public void setVolume(float vol)
    //__________________________________________________
    {
        // The 0-100 scale maps to MediaPlayer's 0.0-1.0 range, so 50 gives 0.5 on both channels.
        float fvol = vol / (100f);
        mediaPlayer.setVolume(fvol, fvol);
    }

    //__________________________________________________
    //! ループ設定
    public void setLooping(boolean looping)
    //__________________________________________________
    {
        this.mediaPlayer.setLooping(looping);
    }

    //__________________________________________________
    //! ループ確認
    public boolean isLooping()
    //__________________________________________________
    {
        if (mediaPlayer != null && this.mediaPlayer.isLooping()) return true;
        return false;
    }

    //__________________________________________________
    //! 再生
    public boolean start(String path)
            throws Exception
    //__________________________________________________
    {
        this.path = path;
        // Stopping first also sends a SoundMgr.onCompletion notice for the track being replaced.
        if (this.mediaPlayer.isPlaying()) stop();
        // A paused or failed player is not playing, so it is returned to idle here, keeping its
        // loop mode, for setDataSource to be accepted.
        boolean looping = this.mediaPlayer.isLooping();
        this.mediaPlayer.reset();
        this.mediaPlayer.setLooping(looping);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(this.path);

            bPlay = true;
            // The restore step is skipped when the path contains the digest of the user-file
            // directory.
            if (this.path.indexOf(Digest.filePathDigest(CD.DN_USER_FILE)) < 0) {
                unPatch(this.path);
            }
            // Playback reads the file after unPatch has rewritten its head, so the descriptor must
            // be taken only after that.
            this.mediaPlayer.setDataSource(fis.getFD());
            this.mediaPlayer.prepare();
            this.mediaPlayer.start();
            return true;
        } catch (Exception e) {
            // The flag is cleared before rethrowing, so isPlay is false after any failed start.
            // The stream is still closed by the finally block.
            bPlay = false;
            throw e;
        } finally {
            if (fis != null) {
                fis.close();
                fis = null;
            }
        }
    }

    //__________________________________________________
    //! 停止
    public void stop()
    //__________________________________________________
    {
        try {
            // This is cleared before anything can throw, so the flag is false even if the notice
            // in finally is the only other effect.
            bPlay = false;
            if (this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.stop();
                //停止が完了するまで待つ
                while (this.mediaPlayer.isPlaying()) {
                    SystemClock.sleep(10);
                }
                // The reset happens only when the player was playing. A paused or idle player
                // keeps its state until the next start.
                this.mediaPlayer.reset();
            }
            setLooping(false);
        } finally {
            // The notice is sent on every call, even when nothing was playing.
            SoundMgr.onCompletion(this, execType);
        }
    }

    //__________________________________________________
    //! 再生完了イベント
    @Override
    public void onCompletion(MediaPlayer mp)
    //__________________________________________________
    {
        try {
            TextMgr.addConsoleBufferSp(this, "onCompletion()," + partFn + ", " + path);
            // A looping track that has stopped is restarted from its file through start, which
            // resets the player and restores the file again.
            if (mediaPlayer.isLooping()) {
                try {
                    if (!mediaPlayer.isPlaying())
                        start(this.path);
                    // Returning here still runs the outer finally, so SoundMgr is notified after a
                    // successful loop restart. A failed restart falls through to the reset below.
                    return;
                } catch (Exception e) {
                    Common.putLogWarning(this, "onCompletion. Can't loop-play BGM/SOUND.\nAndroidVer=" + Build.VERSION.SDK_INT + partFn + "\npath=" + path);
                }
            }
            bPlay = false;
            this.mediaPlayer.reset();
        } catch (Exception e) {
            Common.ePrintStackTrace(e);
        } finally {
            SoundMgr.onCompletion(this, execType);
        }
    }

    //__________________________________________________
    //! エラー
    @Override
    public boolean onError(MediaPlayer player, int what, int extra)
    //__________________________________________________
    {
        // For a looping track an unknown error is retried, and returning true skips both the
        // repair and the completion notice.
        if (what==MediaPlayer.MEDIA_ERROR_UNKNOWN && Build.VERSION.SDK_INT >= 14){
            if (mediaPlayer.isLooping()) {
                errorLoop(1, what);
                return true;
            }
            if (Build.VERSION.SDK_INT >= 21){
                Common.putLogWarning(this, "TheAudio#onError!!!():" + what + ", " + partFn + ", " + path);
            }
        } else {
            TextMgr.addConsoleBufferSp(this,"TheAudio#onError():" + what + ", " + partFn + ", " + path);
            Common.putLogWarning(this, "onError. Can't play BGM/SOUND.\nwhat=" + what + ", " + partFn  + "\npath=" + path);
        }
        // repairPatch runs before the reset, while this.path still names the failed file.
        try {
            repairPatch(this.path);
            player.reset();
        } catch (Exception e) {
            Common.ePrintStackTrace(e);
        } finally {
            this.bPlay = false;
            SoundMgr.onCompletion(this, execType);
        }

        // Returning false lets MediaPlayer also deliver onCompletion, which resets the player and
        // notifies SoundMgr a second time.
        return false;
    }

    /**MediaPlayer のエラー処理用
     */
    private void errorLoop(int count, int what)
    {
        FileInputStream fis = null;
        // The wait grows by one second per attempt: 1, 2, 3 and 4 seconds, about 10 seconds in
        // all. The sleep blocks the thread that delivered onError.
        long waitTime = count * 1000;
        try{
            try {
                SystemClock.sleep(waitTime);
                if (this.path.indexOf(Digest.filePathDigest(CD.DN_USER_FILE)) < 0) {
                    unPatch(this.path);
                }
                fis = new FileInputStream(this.path);
                // The player is still in its error state until it is reset.
                mediaPlayer.reset();
                mediaPlayer.setLooping(true);
                mediaPlayer.setDataSource(fis.getFD());
                mediaPlayer.prepare();
                mediaPlayer.start();
            }catch(Exception e){
                Common.ePrintStackTrace(e);
                // Attempts with count 1 to 3 recurse. The failure at count 4 gives up, clears
                // bPlay and notifies SoundMgr.
                if (count > 3) {
                    Common.putLogWarning(this,"onError. Can't play BGM/SOUND.\nAndroidVer=" + Build.VERSION.SDK_INT + "\nwhat=" + what + ", " + partFn + "\npath=" + path);
                    this.bPlay = false;
                    SoundMgr.onCompletion(this, execType);
                } else {
                    errorLoop(count + 1, what);
                }
            }
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                    fis = null;
                } catch (IOException e) {
                    Common.ePrintStackTrace(e);
                }
            }
        }
    }

    public boolean isPlay() {
        return this.bPlay;
    }

    public void setPlay(boolean play) {
        this.bPlay = play;
    }

    public static boolean isPatchFile(String url) {
        // A leading separator is added, so a relative path that begins with a type directory still
        // matches the separator-enclosed pattern.
        url = File.separator + url;
        return url.indexOf(File.separator + CD.PARTS_TYPE_BGM + File.separator) >= 0 ||
                url.indexOf(File.separator + CD.PARTS_TYPE_SE + File.separator) >= 0 ||
                url.indexOf(File.separator + CD.PARTS_TYPE_SE_SUB + File.separator) >= 0;
    }

    public static void patchExec(byte[] buffer, byte[] patch_ver) {
        // Short buffers and a missing tag are left untouched without a log message. Only an
        // unknown tag is logged.
        if (buffer.length >= PATCH_LENGTH_MIN && patch_ver != null) {
            try {
                int changelen;
                if (Arrays.equals(patch_ver, CD.PATCH_VER_1)) {
                    changelen = PATCH_CHANGE_LENGTH_VER1;
                } else if (Arrays.equals(patch_ver, CD.PATCH_VER_2)) {
                    changelen = PATCH_CHANGE_LENGTH_VER2;
                } else {
                    Common.putLogWarning("TheAudio", "PATCH_VER not found!?");
                    return;
                }
                //変更位置を特定
                final byte[] b = {buffer[512], buffer[513], buffer[514], buffer[515]};
                // Bytes 512-515 are never changed by the XOR below, because changelen is at most
                // 256. So the same offset is found before and after the transform.
                int pos = Common.toIntFromBytes(b);
                // For example, pos 1000 and changelen 128 give 1000 % 496 = 8, so pos2 = 137. The
                // table is then bytes 137-264. Since pos2 is at least changelen + 1 and at most
                // 495 + 257, the table always lies inside the 1024-byte buffer and past the bytes
                // being changed.
                int pos2 = Math.abs(pos % (PATCH_LENGTH_MIN - 528)) + changelen + 1;
                byte[] enctbl = new byte[changelen];
                System.arraycopy(buffer, pos2, enctbl, 0, changelen);

                // The table comes from bytes that the XOR leaves alone, so a second call derives
                // the same table. Applying patchExec twice therefore restores the original bytes.
                enctbl = Crypt.encryptDESede(enctbl, GS.scenarioSkey, GS.scenarioCipher);

                //バッファを変更
                for (int i = 0; i < changelen; i++) {
                    // Only the first changelen bytes change: 256 for the first version tag and 128
                    // for the second.
                    buffer[i] = (byte) (buffer[i] ^ enctbl[i]);
                }
            } catch (Exception e) {
                Common.ePrintStackTrace(e);
            }
        }
    }

    private void unPatch( String url )
            throws Exception
    //__________________________________________________
    {
        // The file is rewritten in place, which is why it is opened in read-write mode.
        listPlayedAudio.add(url);
        unPatch(new RandomAccessFile(url, "rw") );
    }
    /**パッチをはずす。
     **/
    private void unPatch(RandomAccessFile raf)
            throws Exception
    //__________________________________________________
    {
        byte[] buffer;
        try {
            // The head buffer is read from offset 0, because the file pointer of a newly opened
            // file starts there.
            if (raf.length() < PATCH_LENGTH_MIN) return;
            buffer = new byte[PATCH_LENGTH_MIN];
            raf.read(buffer);
            // isPatched returns true for an unknown tag. Then patchExec logs the tag and returns,
            // and the buffer is written back unchanged.
            if (!isPatched(raf, buffer)) {
                TextMgr.addConsoleBufferSp(this, "unPatch already unpatch. " + partFn);
                if(!isPatchedFile(raf)){
                    TextMgr.addConsoleBufferSp(this, "#unPatch this file hasn't patch_ver."  + "why? " + partFn);
                }
                return;
            }
            byte[] patch_ver = findPatchVer(raf);
            patchExec(buffer, patch_ver);
            // The checks above moved the file pointer to the tail, so it is reset before the head
            // is overwritten.
            raf.seek(0L);
            raf.write(buffer);
        } finally {
            if (raf != null) {
                raf.close();
            }
        }
    }

    void patch(String url) {
        try {
            patch(new RandomAccessFile(url, "rw"));
        } catch (Exception e) {
            Common.ePrintStackTrace(e);
        }
    }

    void patch(RandomAccessFile raf) {
        byte[] buffer;
        try {
            // Nothing is done until partFn is set, so repairPatch and patch have no effect on an
            // instance whose partFn is still empty.
            if (partFn.equals("")) return;
            if (raf.length() < PATCH_LENGTH_MIN) return;
            buffer = new byte[PATCH_LENGTH_MIN];
            raf.seek(0L);
            raf.read(buffer);
            // An unknown tag also counts as transformed here, so such a file is left as it is.
            if (isPatched(raf, buffer)) {
                TextMgr.addConsoleBufferSp(this, "patch already patched. " + partFn);
                if(!isPatchedFile(raf)){
                    TextMgr.addConsoleBufferSp(this, "patch this file hasn't patch_ver."  + " why? " + partFn);
                }
                return;
            }
            byte[] patch_ver = findPatchVer(raf);
            patchExec(buffer, patch_ver);
            raf.seek(0L);
            raf.write(buffer);
        } catch (Exception e) {
            Common.ePrintStackTrace(e);
        } finally {
            if (raf != null) try {
                raf.close();
            } catch (IOException e) {
                Common.ePrintStackTrace(e);
            }
        }
    }

    public static void addPatch(String url)
            throws Exception
    //__________________________________________________
    {
        byte[] buffer;
        RandomAccessFile raf = null;
        try {
            // The second version tag is always used, and the file grows by eight bytes. They are
            // the first four transformed bytes followed by the tag, which is the layout isPatched
            // compares against.
            raf = new RandomAccessFile(url, "rw");
            if (raf.length() < PATCH_LENGTH_MIN) return;
            buffer = new byte[PATCH_LENGTH_MIN];
            raf.read(buffer);
            patchExec(buffer, CD.PATCH_VER_2);
            raf.seek(0L);
            raf.write(buffer);   //開始値
            // This seeks to the end, so the copy and the tag are appended after the audio data.
            raf.seek(raf.length());
            raf.write(buffer, 0, PATCH_END_LENGTH_VER2);  //終端値
            raf.write(CD.PATCH_VER_2);                    //バージョン情報
        } finally {
            if (raf != null) raf.close();
        }
    }

    /**パッチがきちんと外れた状態に修復する。
     */
    private void repairPatch(String url) {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(url, "rw" );
            // The file is opened before this check, so an early return still closes it in finally.
            if (partFn.equals("")) return;
            if (raf.length() < PATCH_LENGTH_MIN) return;
            if (!isPatchedFile(raf)) return;
            byte[] patch_ver = findPatchVer(raf);
            if (patch_ver == null) return;
            if (Arrays.equals(patch_ver, CD.PATCH_VER_1)) {
                final byte[] b = new byte[PATCH_LENGTH_MIN];
                // For the first version tag, the 1024 bytes just before the four-byte tag are
                // copied back over the head. After that, isPatched compares equal again.
                long p = raf.length() - PATCH_LENGTH_MIN - 4;
                raf.seek(p);
                raf.read(b);
                raf.seek(0);
                raf.write(b);
                return;
            } else if (Arrays.equals(patch_ver, CD.PATCH_VER_2)) {
                // For the second tag, patch re-applies the XOR only if the head differs from the
                // stored four-byte copy.
                patch(raf);
                return;
            }
            Common.putLogWarning(this,"PATCH_VER not found!!!, " + partFn + "\npath=" + url);
        } catch (Exception e) {
            Common.ePrintStackTrace(e);
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception e) {
                    Common.ePrintStackTrace(e);
                }
            }
        }
    }

    private boolean isPatched(RandomAccessFile raf, byte[] buffer)
            throws Exception
    //__________________________________________________
    {
        byte[] p = findPatchVer(raf);
        int patchln = PATCH_LENGTH_MIN;
        // The first tag compares 128 head bytes against a 1024-byte tail copy. The second tag
        // compares 4 bytes against the 4-byte copy.
        int changeln = 128;
        if (p != null) {
            if (Arrays.equals(p, CD.PATCH_VER_1)) ;
            else if (Arrays.equals(p, CD.PATCH_VER_2)) {
                patchln = PATCH_END_LENGTH_VER2;
                changeln = PATCH_END_LENGTH_VER2;
            } else {
                Common.putLogWarning(this,"PATCH_VER not found!!!, " + partFn + "\npath=" + path);
                return true;
            }
            final byte[] b = new byte[patchln];
            // The copy ends just before the four-byte tag. For a 5000-byte file with the second
            // tag, it is read from offset 4992.
            long p2 = raf.length() - patchln - 4;
            raf.seek(p2);
            raf.read(b);
            for (int i = 0; i < changeln; i++) {
                if (buffer[i] != b[i])
                    return false;
            }
            return true;
        } else
            return false;
    }

    private static byte[] findPatchVer(RandomAccessFile raf)
            throws Exception
    //__________________________________________________
    {
        byte[] patch_ver = null;
        try {
            patch_ver = new byte[4];
            // A file shorter than four bytes makes this seek negative. The resulting exception is
            // caught and null is returned.
            raf.seek((raf.length() - 4)); // ファイルの最後から4バイト取得
            raf.read(patch_ver);
        } catch (Exception e) {
            Common.ePrintStackTrace(e);
            patch_ver = null;
        }
        return patch_ver;
    }

    /**
     * 指定ファイルの末尾に既知のパッチバージョン情報があるか調べる。
     */
    private static boolean isPatchedFile(RandomAccessFile raf)
            throws Exception {
        byte[] check = findPatchVer(raf);
        // Only the two known tags count, so a file that was never transformed normally returns
        // false.
        if (check != null && (Arrays.equals(check, CD.PATCH_VER_1) || Arrays.equals(check, CD.PATCH_VER_2))) return true;
        return false;
    }

    //__________________________________________________
    //! ポーズ
    public void pause()
    //__________________________________________________
    {
        // After a pause, isPlaying is false, so start resets the player instead of calling stop,
        // and SoundMgr gets no notice for the paused track.
        if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.pause();
        }
    }
}
