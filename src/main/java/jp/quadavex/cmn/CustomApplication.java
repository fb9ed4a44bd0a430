/*
 * Keeps the application instance in a static field and lazily builds one Volley request queue on
 * an OkHttp stack that retries failed connections. Every static accessor reads through that
 * instance, so onCreate must run before any of them. getRequestCount counts the requests in the
 * shared queue by passing a filter that cancels nothing.
 */
package jp.quadavex.cmn;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.HashSet;
import java.util.Set;

import jp.quadavex.cmn.util.OkHttpStack;

import okhttp3.OkHttpClient;

//Custom Application Class
public class CustomApplication extends Application {

    //Volley dependencies
    private RequestQueue mRequestQueue;
    private static CustomApplication mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the queue is built, because getRequestQueue reaches the queue only through
        // this static instance.
        mInstance = this;
        mRequestQueue = getRequestQueue();
    }



    public static RequestQueue getRequestQueue() {
        //OkHttp
       if(mInstance.mRequestQueue == null) {
            OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
            okHttpClientBuilder.retryOnConnectionFailure(true);  //接続失敗時はリトライする。
            mInstance.mRequestQueue = Volley.newRequestQueue(mInstance, new OkHttpStack(okHttpClientBuilder.build()));
        }
        return mInstance.mRequestQueue;
    }

    public static int getRequestCount(){
        // 何個キューにあるかカウント。
        final Set<Request<?>> count = new HashSet<Request<?>>();

        // 何もキャンセルせずに、キュー内のリクエストを集めるだけのフィルタ。
        RequestQueue.RequestFilter ongoingRequests = new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(final Request<?> request) {
                count.add(request);
                // Volley's cancelAll calls apply on each current request and cancels it when true
                // is returned, so false leaves the queue unchanged.
                return false;
            }
        };

        CustomApplication.getRequestQueue().cancelAll(ongoingRequests);
        // For example, three queued or running requests put three entries in the set and this
        // returns 3.
        int reqCount = count.size();
        count.clear();
        return reqCount;
    }

    public static CustomApplication getStaticContext() {
        return mInstance;
    }
}
