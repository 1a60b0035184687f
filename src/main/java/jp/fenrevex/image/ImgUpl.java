/*
 * Shows a chosen image file and, on request, uploads it as a hand-built multipart POST to one of
 * several server endpoints chosen by the integer "source" extra, 1 to 5. onCreate reads the image
 * path and form values from the intent or from the "TEMP" preferences, depending on source; it
 * then reads the EXIF orientation, previews the bitmap and wires the buttons. Pressing upload
 * shows a progress dialog and runs PostPictureTask, which checks the endpoint with
 * Common.connCheck and then starts a worker thread running run(). That thread fills the progress
 * bar and, unless cancelled, calls ImageRegist, which builds the form fields;
 * HttpMultipartRequest.send posts them with the file and then calls moveScreen to leave the
 * screen. The worker and the cancel handlers share runFlg and thread; a logout broadcast or
 * leaving the screen finishes the activity.
 */
package jp.fenrevex.image;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import common.Common;

import friends.FriendsDiariesMain;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import jp.fenrevex.Comment;
import jp.fenrevex.MyDiaries;
import jp.fenrevex.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 日記・フレンズ日記の画像更新画面
 */
public class ImgUpl extends Activity implements Runnable {
    /**
     * comment is found and shown only for sources 2, 3 and 5; for the other sources it stays null
     * and the button keeps its layout visibility.
     */
    public Button btnUpload, back, comment;
    ProgressDialog progressDialog;
    private IntentFilter intentFilter;
    private BroadcastReceiver receiver;
    Thread thread;
    public ImageView imageView;
    /**
     * Upload inputs filled in onCreate according to source and read later by ImageRegist on the
     * worker thread. userid starts from the "pref" preferences and source 5 replaces it from the
     * intent. A field that a source does not set stays null; teamId, for example, is set only for
     * source 4.
     */
    String fileFullPath="", fuserid, trainid, bbsId, updflg, sourcet,
    		teamId, userid="", commenttxt="" , bbsNo, exifOrient;
    /**
     * Set only for source 1. It is sent through String.valueOf, so a missing extra is sent as the
     * text "null".
     */
    CharSequence trainingId;
    /**
     * Picks where the inputs come from, which endpoint and form fields are used, and where the
     * screen goes afterwards. A value outside 1 to 5 leaves the url empty, and ImageRegist sends
     * nothing.
     */
    int source;
    /**
     * Set true by run() when the worker starts and set false by the progress dialog's cancel
     * button. It is read once, after the progress loop, to decide whether the upload happens.
     */
    boolean runFlg;
    /**
     * Starts as the "pref" preferences; sources 2 and 3 reassign it to "TEMP".
     */
    SharedPreferences pref;

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        intentFilter = new IntentFilter();
        // Any broadcast with this action reaches the receiver below, which finishes this screen.
        intentFilter.addAction("com.package.ACTION_LOGOUT");

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("onReceive","Logout in progress");
                finish();
            }
        };
        // Registered here and again in onResume; onPause unregisters it.
        registerReceiver(receiver, intentFilter);

        setContentView(R.layout.layout_img_upl);

        pref = getSharedPreferences("pref", Activity.MODE_PRIVATE);
        userid = pref.getString("userid", "");

        Intent intent = getIntent();
        // インテントで情報取得
        sourcet = intent.getStringExtra("source");
        // Integer.valueOf throws NumberFormatException when the extra is missing or not a number,
        // so the screen cannot start without a numeric source.
        source = Integer.valueOf(sourcet);
        if (source == 1) {
            trainingId = intent.getCharSequenceExtra("trainingId");
            fileFullPath = intent.getStringExtra("fileFullPath");
        } else if (source == 2) {
            // Sources 2 and 3 take every value from the "TEMP" preferences; userid was already
            // read from "pref" above and is kept.
            pref = getSharedPreferences("TEMP", Activity.MODE_PRIVATE);
            fuserid = pref.getString("fuserid", "");
            trainid = pref.getString("trainid", "");
            bbsId = pref.getString("bbsid", "");
            updflg = pref.getString("updflg", "");
            fileFullPath = pref.getString("select_pict", "");
            commenttxt = pref.getString("commenttxt", "");
            bbsNo = pref.getString("bbsNo", "");

            // Default for sources 2 and 3. A successful EXIF read below replaces it.
            exifOrient = "0";

            comment = (Button)findViewById(R.id.comment);
            comment.setVisibility(View.VISIBLE);
            comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // コメントボタン押下
                    comment_onClick();
                }
            });
        } else if (source == 3) {
            pref = getSharedPreferences("TEMP", Activity.MODE_PRIVATE);
            fuserid = pref.getString("fuserid", "");
            trainid = pref.getString("trainid", "");
            bbsId = pref.getString("bbsid", "");
            updflg = pref.getString("updflg", "");
            fileFullPath = pref.getString("select_pict", "");
            commenttxt = pref.getString("commenttxt", "");
            bbsNo = pref.getString("bbsNo", "");

            exifOrient = "0";

            comment = (Button)findViewById(R.id.comment);
            comment.setVisibility(View.VISIBLE);
            // Six values are passed, but comment_onClick reads its arguments only when source is
            // 5. For source 3 this click therefore acts the same as it does for source 2.
            comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // コメントボタン押下
                    comment_onClick(fuserid, trainid, bbsId, updflg, fileFullPath, commenttxt);
                }
            });
        } else if (source == 4) {
            fileFullPath = intent.getStringExtra("fileFullPath");
            bbsId = intent.getStringExtra("bbsid");
            teamId = intent.getStringExtra("teamid");
        } else if (source == 5) {
            userid = intent.getStringExtra("userid");
            bbsId = intent.getStringExtra("bbsId");
            bbsNo = intent.getStringExtra("bbsNo");
            commenttxt = intent.getStringExtra("commenttxt");
            updflg = intent.getStringExtra("updflg");
            fileFullPath = intent.getStringExtra("fileFullPath");

            comment = (Button)findViewById(R.id.comment);
            comment.setVisibility(View.VISIBLE);
            // The seven strings must keep this order, because comment_onClick reads them by index;
            // the "7" reaches Comment as its source extra.
            comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // コメントボタン押下
                	comment_onClick(userid, bbsId, bbsNo, commenttxt, fileFullPath, "7", updflg);
                }
            });
        }

        try {
            // getAttribute returns null when the file has no orientation tag, and that null is
            // then sent as pictorient_tx. For sources 1, 4 and 5, exifOrient stays null if this
            // read throws.
            ExifInterface exif = new ExifInterface(fileFullPath);
            exifOrient = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
        } catch (IOException e) {
            e.printStackTrace();
        }

        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        // 画像を読み込む
        imageView = (ImageView)findViewById(R.id.imageView);
        // The whole file is decoded at full size for the preview. If the file is missing, the
        // no-file dialog appears, but the screen stays open and the upload button keeps working.
        File imageFile = new File(fileFullPath);
        try {
            FileInputStream imgFis = new FileInputStream(imageFile);
            Bitmap bm = BitmapFactory.decodeStream(imgFis);
            imgFis.close();

            imageView.setImageBitmap(bm);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            dialog.setTitle(R.string.title_error);
            dialog.setMessage(R.string.no_file);
            dialog.setPositiveButton(R.string.ok_button, null);
            dialog.show();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The dialog covers the whole wait before and during the upload. Its horizontal bar is
        // advanced only by run(), and it is dismissed at the end of run().
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getResources().getString(R.string.image_upload));
        progressDialog.setMessage(getResources().getString(R.string.wait));
        // プログレスバーを回さずに進捗を示す
        progressDialog.setIndeterminate(false);
        // プログレスバーを水平に
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // プログレスを0に
        progressDialog.incrementProgressBy(0);
        // ダイアログを閉じれなくするかどうか 　set false
        progressDialog.setCancelable(false);

        // キャンセルボタン押下
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                runFlg = false;
            }
        });

        // The cancel button's dialog.cancel() leads here. stop() clears thread, so run() leaves
        // its loop at its next check.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                stop();
            }
        });

        // 戻るボタン
        back = (Button) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // 確認ダイアログ表示

            	AlertDialog.Builder backbuilder = new AlertDialog.Builder(ImgUpl.this);
            	backbuilder.setTitle(R.string.alert);
            	backbuilder.setMessage(R.string.back_text);
            	backbuilder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

            		@Override
            		public void onClick(DialogInterface dialog, int whichButton) {
            			back_onClick();
            		}
            	});

            	backbuilder.setNegativeButton(R.string.cancel_button, null);
            	AlertDialog alertb = backbuilder.create();
            	alertb.show();
            }
        });

        // 画像更新ボタン
        btnUpload = (Button) findViewById(R.id.btnUpload);
        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown before the task starts, so it also covers the connectivity
                // check in doInBackground.
                progressDialog.show();
                new PostPictureTask().execute();
            }
        });

        // This uses the same negative slot as the earlier setButton, so the resource label
        // replaces "Cancel". The listener does the same two steps.
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_button),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                    runFlg = false;
                }
            }
        );
    }


    /**
     * Clearing the field here makes the start() that follows always create a new worker.
     */
    public void init() {
        thread = null;
    }

    /**
     * A thread is started only when none is recorded; the new thread runs this activity's run().
     */
    public void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Worker body: it moves the bar one step every 80 ms, then uploads. With ProgressDialog's
     * default maximum of 100, which this file never changes, count goes from 0 to 100. That is 101
     * sleeps, about 8 seconds, before ImageRegist runs on this same thread.
     */
    public void run() {
        int count=0;
        Thread thisThread = Thread.currentThread();
        runFlg = true;

        // The loop ends when the thread field no longer refers to this thread, as after stop(), or
        // when count reaches the maximum.
        while (thisThread == thread) {
            progressDialog.setProgress(count);
            try {
                Thread.sleep(80);
            } catch (InterruptedException e) {
            }
            // プログレス終了処理
            if(count>=progressDialog.getMax()){
                // On a normal end runFlg is still true and the upload runs. The cancel button
                // clears it, so ImageRegist is skipped and only the dialog is dismissed.
                break;
            }
            // プログレス処理
            count++;
        }

        //画像登録処理
        if(runFlg){
            // 画像登録処理
            ImageRegist();
        }

        // プログレスダイアログの終了
        progressDialog.dismiss();
    }

    /**
     * Only clears the field; the running loop notices at its next comparison and is not
     * interrupted.
     */
    public void stop() {
        thread = null;
    }


    /**
     * 画像登録処理
     */
    private void ImageRegist() {
        // Capacity 1 is only the starting size; the list grows as fields are added.
        List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
        String url = "";

        // Example for source 5: a comment of "  " trims to empty, so editPicCBBS is used with
        // user_id, bbs_id, bbs_no and pictorient_tx only. A comment of "ok" selects editPicBBS and
        // adds comment_tx, join_flg and type.
        if (source == 1) {
            // 登録対象URL
            url = Common.imageup();

            // URLに送信するパラメータ
            nameValuePair.add(new BasicNameValuePair("trainingid", String.valueOf(trainingId)));
            nameValuePair.add(new BasicNameValuePair("userid", userid));
            nameValuePair.add(new BasicNameValuePair("filetitle", ""));
        } else if (source == 2 || source == 3) {
            // 登録対象URL
            url = Common.trainingPicUp();

            // URLに送信するパラメータ
            nameValuePair.add(new BasicNameValuePair("userid", userid));
            nameValuePair.add(new BasicNameValuePair("frienduserid", fuserid));
            nameValuePair.add(new BasicNameValuePair("trainingid", trainid));
            nameValuePair.add(new BasicNameValuePair("bbsid", bbsId));
            nameValuePair.add(new BasicNameValuePair("bbsno", bbsNo));
            nameValuePair.add(new BasicNameValuePair("comment", commenttxt));
            nameValuePair.add(new BasicNameValuePair("pictorient_tx", exifOrient));
            nameValuePair.add(new BasicNameValuePair("updflg", updflg));
        } else if (source == 4) {
            // 登録対象URL
            url = Common.postPicBBS();

            // URLに送信するパラメータ
            nameValuePair.add(new BasicNameValuePair("user_id", userid));
            nameValuePair.add(new BasicNameValuePair("bbs_id", bbsId));
            nameValuePair.add(new BasicNameValuePair("group_id", teamId));
            // For source 4 the comment field is this fixed text, not commenttxt.
            nameValuePair.add(new BasicNameValuePair("comment_re_tx", "test picture"));
            nameValuePair.add(new BasicNameValuePair("pictorient_tx", exifOrient));
        } else if (source == 5) {
        	// コメントがある場合
        	if (commenttxt.trim().length() > 0) {
        		// 登録対象URL
                url = Common.editPicBBS();

                // URLに送信するパラメータ
                nameValuePair.add(new BasicNameValuePair("user_id", userid));
                nameValuePair.add(new BasicNameValuePair("bbs_id", bbsId));
                nameValuePair.add(new BasicNameValuePair("bbs_no", bbsNo));
        		nameValuePair.add(new BasicNameValuePair("comment_tx", commenttxt));
        		nameValuePair.add(new BasicNameValuePair("pictorient_tx", exifOrient));
        		// join_flg and type are sent as empty strings, which gives parts with empty
        		// bodies.
        		nameValuePair.add(new BasicNameValuePair("join_flg", ""));
        		nameValuePair.add(new BasicNameValuePair("type", ""));
        	} else {
        		// 登録対象URL
                url = Common.editPicCBBS();

                // URLに送信するパラメータ
                nameValuePair.add(new BasicNameValuePair("user_id", userid));
                nameValuePair.add(new BasicNameValuePair("bbs_id", bbsId));
                nameValuePair.add(new BasicNameValuePair("bbs_no", bbsNo));
        		nameValuePair.add(new BasicNameValuePair("pictorient_tx", exifOrient));
        	}
        }

        // Only the name of the file part differs: "uploadFile" for sources 1 to 3 and "filename"
        // for 4 and 5. The returned response text is not used. Leaving the screen happens inside
        // send(), and only when the response was read.
        if (source == 1 || source == 2 || source == 3) {
            //--------------登録対象--------------
            HttpMultipartRequest multipartRequest = new HttpMultipartRequest(url, nameValuePair, "uploadFile", fileFullPath);
            multipartRequest.send();
        } else if (source == 4 || source == 5) {
            //--------------登録対象--------------
            HttpMultipartRequest multipartRequest = new HttpMultipartRequest(url, nameValuePair, "filename", fileFullPath);
            multipartRequest.send();
        }
    }

    /**
     * 画像送信クラス
     */
    public class HttpMultipartRequest {
        /**
         * Holds one request: target URL, text fields, the form name of the file part and the path
         * of the file to read.
         */
        private String url;
        private List<NameValuePair> postData;

        // ファイル名
        private String imageName;

        // ファイルパス
        private String imagePath;

        /**
         * Declared in the Content-Type header and written between parts; both uses read this
         * constant, so they always match.
         */
        private static final String BOUNDARY = "0xKhTmLbOuNdArY";

        // コンストラクタ
        public HttpMultipartRequest(String url, List<NameValuePair> postData, String imageName, String imagePath) {
            this.url = url;
            this.postData = postData;
            this.imageName = imageName;
            this.imagePath = imagePath;
        }

        /**
         * 送信処理
         * @return
         */
        public String send() {
            // Returns the full response text, or null when any step fails. A failure also shows
            // the error dialog and leaves the screen in place.
            String res = null;
            URLConnection conn = null;

            try {
                URL url = new URL(this.url);
                conn = url.openConnection();
                // The header must name the same boundary that createBoundaryMessage and the
                // closing delimiter write into the body.
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                conn.setRequestProperty("User-Agent", "Android");

                // POST送信
                ((HttpURLConnection) conn).setRequestMethod("POST");
                // setDoOutput is needed before getOutputStream may be used; together with the POST
                // method it makes the body go out as the request.
                conn.setDoOutput(true);
                conn.connect();

                File imageFile = new File(this.imagePath);
                OutputStream os = conn.getOutputStream();
                // Body order is text parts and the file part header, then the raw file bytes, then
                // the closing delimiter. getBytes uses the platform default charset, so field
                // values are encoded in it.
                os.write(createBoundaryMessage(imageFile.getName()).getBytes());
                os.write(getImageBytes(imageFile));

                // CRLF ends the file bytes, and "--" after the boundary marks the last part.
                String endBoundary = "\r\n--" + BOUNDARY + "--\r\n";
                os.write(endBoundary.getBytes());
                os.close();

                // レスポンスを文字列で受け取る
                InputStream is = conn.getInputStream();
                // The response status is read here. HttpURLConnection throws an IOException for an
                // error status such as 404 or 500, which skips moveScreen and reaches the catch.
                res = convertToString(is);
                
                // 画面遷移
                moveScreen();
            } catch (Exception e) {
                Log.v("http", String.valueOf(e.getMessage()));
                // The failure is shown and the screen stays, so the upload can be tried again. A
                // screen already left (onPause finishes it) has no window to show it on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) return;
                        AlertDialog.Builder dialog = new AlertDialog.Builder(ImgUpl.this);
                        dialog.setTitle(R.string.title_error);
                        dialog.setMessage(R.string.error_sending);
                        dialog.setPositiveButton(R.string.ok_button, null);
                        dialog.show();
                    }
                });
            } finally {
                // The connection is released after both success and failure.
                if (conn != null) {
                    ((HttpURLConnection) conn).disconnect();
                }
            }
            return res;
        }

        /**
         * リクエストメッセージの作成
         * @param fileName
         * @return
         */
        private String createBoundaryMessage(String fileName) {
            // Example with one field userid=u1 and file a.png: "--B", then the userid part and its
            // value "u1", then "--B" again. The file part header follows with filename "a.png" and
            // Content-Type image/png. Here B stands for the boundary, and each line ends with
            // CRLF. Every field is followed by a boundary line, so the file part header always
            // comes after the last field, or directly after the first boundary when the list is
            // empty.
            StringBuffer res = new StringBuffer();

            res.append("--").append(BOUNDARY).append("\r\n");

            for (NameValuePair nv : this.postData) {
                res.append("Content-Disposition: form-data; name=\"").append(nv.getName()).append("\"\r\n")
                    .append("\r\n").append(nv.getValue()).append("\r\n").append("--").append(BOUNDARY).append("\r\n");
            }

            // The type is the text after the last dot: "IMG_1.jpg" gives image/jpg and "x.JPEG"
            // gives image/JPEG. A name with no dot gives "image/" followed by the whole name.
            String[] fileChunks = fileName.split("\\.");
            String fileType = "image/" + (fileChunks[fileChunks.length - 1]);

            res.append("Content-Disposition: form-data; name=\"").append(this.imageName).append("\"; filename=\"")
                .append(fileName).append("\"\r\n").append("Content-Type: ").append(fileType).append("\r\n\r\n");

            return res.toString();
        }

        /**
         * ファイルを読み込んでバイト配列に変換します。
         * @param imageFile
         * @return
         */
        private byte[] getImageBytes(File imageFile) throws IOException {
            // The file is read in 10-byte chunks. A missing or unreadable file throws, so send()
            // reports the failure instead of sending an empty or partial image.
            byte[] b = new byte[10];
            FileInputStream fis = null;
            ByteArrayOutputStream bo = new ByteArrayOutputStream();

            try {
                fis = new FileInputStream(imageFile);
                int len;
                while ((len = fis.read(b)) > 0) {
                    bo.write(b, 0, len);
                }
            } finally {
                try {
                    // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns
                    // all bytes after this finally block.
                    bo.close();
                } catch (IOException e) {
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                    }
                }
            }
            return bo.toByteArray();
        }

        /**
         * InputStreamを文字列に変換する
         * @param stream
         * @return
         */
        private String convertToString(InputStream stream) {
            BufferedReader reader = null;

            try {
                InputStreamReader is = new InputStreamReader(stream, "UTF-8");
                reader = new BufferedReader(is);
                StringBuilder sb = new StringBuilder();

                String read;
                // readLine drops CR and LF, and each line gets "\n" back. So "OK\r\n" becomes
                // "OK\n", and an empty body gives "".
                while ((read = reader.readLine()) != null) {
                    sb.append(read).append("\n");
                }

                return sb.toString();
            } catch (UnsupportedEncodingException e) {
                // Encoding and read errors both return null; the stream and reader are closed in
                // finally in every case.
                return null;
            } catch (IOException e) {
                return null;
            } finally {
                try {
                    stream.close();
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                }
            }
        }
    }


    /**
     * AsyncTask 非同期処理(画像のアップロード)
     */
	class PostPictureTask extends AsyncTask<Void, String, Boolean> {

	    @Override
	    protected Boolean doInBackground(Void... args) {

	        // Picks the URL the same way ImageRegist does, only for the reachability check. For
	        // source 5 it always checks editPicBBS, even when ImageRegist later posts to
	        // editPicCBBS.
	        String url = "";
	        if (source == 1) {
	            url = Common.imageup();
	        } else if (source == 2 || source == 3) {
	            url = Common.trainingPicUp();
	        } else if (source == 4) {
	            url = Common.postPicBBS();
	        } else if (source == 5) {
	        	url = Common.editPicBBS();
	        }

	        boolean isSuccess = false;
	        // The worker is started only when Common.connCheck returns true. The upload itself
	        // runs on that worker, so this method returns before the upload ends. isSuccess is
	        // never changed, and no shown code reads the task result.
	        Boolean connCheckFlg = Common.connCheck(url);
	        if (connCheckFlg) {
	            init();
	            start();
	        }

	        return isSuccess;
	    }
	}

    /**
     * Leaving the screen dismisses the progress dialog, removes the logout receiver and finishes
     * the activity. This happens even when Comment or another app comes to the front.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        unregisterReceiver(receiver);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onStop() {
        // Repeats the dismiss and finish for a stop that was not preceded by this class's onPause
        // work.
        super.onStop();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        finish();
    }

    // 画面遷移
    public void moveScreen() {
    	// Called from send() on the worker thread, after a response was read. Sources 1 to 3 reset
    	// the listed "TEMP" keys to empty strings before leaving. FLAG_ACTIVITY_CLEAR_TOP removes
    	// the screens above an existing instance of the target. For sources 2 and 3, setFlags sets
    	// REORDER_TO_FRONT and then addFlags adds CLEAR_TOP, so both are set. Sources 4 and 5 just
    	// finish and return to the screen below.
    	if (source == 1) {
    		SharedPreferences preference = getSharedPreferences("TEMP", Activity.MODE_PRIVATE);
        	SharedPreferences.Editor editor = preference.edit();
        	editor.putString("fuserid", "");
        	editor.putString("trainid", "");
        	editor.putString("bbsid", "");
        	editor.putString("updflg", "");
        	editor.putString("commenttxt", "");
        	editor.putString("fileFullPath", "");
        	editor.commit();

            Intent intent = new Intent(getApplicationContext(), MyDiaries.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra("trainingId", trainingId);
            startActivity(intent);
        	finish();
        } else if (source == 2 || source == 3) {
        	SharedPreferences preference = getSharedPreferences("TEMP", Activity.MODE_PRIVATE);
        	SharedPreferences.Editor editor = preference.edit();
        	editor.putString("fuserid", "");
        	editor.putString("trainid", "");
        	editor.putString("bbsid", "");
        	editor.putString("updflg", "");
        	editor.putString("commenttxt", "");
        	editor.putString("fileFullPath", "");
        	editor.commit();

            Intent intent = new Intent(getApplicationContext(), FriendsDiariesMain.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra("trainingId", trainid);
            startActivity(intent);
        	finish();
        } else if (source == 4 || source == 5) {
        	finish();
        }
    }

    // ----------------------------------------------
    //  コメントボタン押下用
    // ----------------------------------------------
    private void comment_onClick(String... str) {
    	// Only source 5 reads arguments, and it expects seven in the order built in onCreate. The
    	// local names hide the fields of the same names. Index 5 becomes Comment's source extra,
    	// and this screen finishes. For other sources the arguments are ignored: Comment opens
    	// with only the picture flag, and this screen stays below it.
    	if (source == 5) {
    		String id = str[0];
    		String bbsid = str[1];
    		String bbsno = str[2];
    		String commenttxt = str[3];
    		String fileFullPath = str[4];
    		String source = str[5];
    		String updflg = str[6];

            Intent intent = new Intent(this, Comment.class);
            intent.putExtra("userid", id);
            intent.putExtra("bbsId", bbsid);
            intent.putExtra("bbsNo", bbsno);
            intent.putExtra("commenttxt", commenttxt);
            intent.putExtra("fileFullPath", fileFullPath);
            intent.putExtra("source", source);
            intent.putExtra("picture", true);
            intent.putExtra("updflg", updflg);
            startActivity(intent);
            finish();
    	} else {
    		// アクティビティの実行
            Intent intent = new Intent(this,Comment.class);
            intent.putExtra("picture", true);
            startActivity(intent);
    	}
    }

    // ----------------------------------------------
    //  日記画像更新の戻る
    // ----------------------------------------------
    private void back_onClick() {
    	// Source 1 returns to MyDiaries with trainingId, clearing the screens above it. Every
    	// other source only finishes, which returns to the screen below.
    	if (source == 1) {
    		Intent intent = new Intent(getApplicationContext(), MyDiaries.class);
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra("trainingId", trainingId);
            startActivity(intent);
    		finish();
        } else if (source == 2 || source == 3) {
    		finish();
        } else if (source == 4) {
        	finish();
        } else {
        	finish();
        }
    }
}
