/*
 * Loads bitmaps from URLs off the main thread and keeps them in a shared, soft-referenced cache
 * keyed by URL. loadDrawable is the core. It returns a cached bitmap at once, or it returns null
 * and later calls back on the handler's thread after a pool thread has downloaded the image.
 * loadPortrait, loadContentImage and loadMiddleImage wrap it for image views and set the bitmap
 * either right away or from the callback. loadContentImage chains to loadMiddleImage, so the
 * click-to-enlarge listener is attached after the thumbnail.
 */
package com.lt.econimics.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncImageLoader {

    /**
     * Up to ten downloads run at once; further submissions wait in the pool's queue.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(10);
    /**
     * Built with the no-argument constructor, so it binds to the Looper of the thread that first
     * creates the loader; that thread must have a Looper, and every callback runs on it.
     */
    private final Handler handler = new Handler();
    private Map<String, SoftReference<Bitmap>> imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
    private static AsyncImageLoader imageLoader = null;

    private AsyncImageLoader() {

    }

    /**
     * Returns the one shared loader, but every call also empties the cache, so any bitmap cached
     * before is downloaded again.
     */
    public static AsyncImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = new AsyncImageLoader();
        }
        imageLoader.clearMem();
        return imageLoader;
    }

    /**
     * 加载登陆图片
     * @param mPortraitIv
     * @param strImagUrl
     */
    public void loadPortrait(final ImageView mPortraitIv, String strImagUrl) {
        final Bitmap mPortraitBp = loadDrawable(strImagUrl, new AsyncImageLoader.ImageCallback() {
            public void imageLoaded(Bitmap portrait, String imageUrl) {
            	if(portrait != null){
            		mPortraitIv.setImageBitmap(portrait);
            	}
            }
        });

        if (mPortraitBp != null) {
            mPortraitIv.setImageBitmap(mPortraitBp);
        }
    }

    /**
     * 设置微博内容图片
     * @param position
     * @param thumburl
     * @param thumbMiddleUrl
     * @param mContentIv
     */
    public void loadContentImage(final int position, String thumburl, final String thumbMiddleUrl, final ImageView mContentIv) {
        
        // Unlike loadPortrait, this callback sets the bitmap even when it is null, which clears
        // the view after a failed download, and it starts the middle image in both cases.
        Bitmap contentBp = loadDrawable(thumburl, new AsyncImageLoader.ImageCallback() {

            public void imageLoaded(final Bitmap contentBitmap, String imageUrl) {
                mContentIv.setImageBitmap(contentBitmap);
                loadMiddleImage(thumbMiddleUrl, mContentIv);
            }

        });
        if (contentBp != null) {
        	mContentIv.setImageBitmap(contentBp);
            loadMiddleImage(thumbMiddleUrl, mContentIv);
        }
    }
    
    /**
     * 设置微博的中图分辨率
     * @param middleUrl
     * @param mContentIv
     */
    public void loadMiddleImage(final String middleUrl, final ImageView mContentIv) {
        final Bitmap contentMiddleImage = loadDrawable(middleUrl, new AsyncImageLoader.ImageCallback() {
            public void imageLoaded(Bitmap contentMiddleBitMap, String imageUrl) {
                // The click listener opens the middle-size image, so a click before it loads, or
                // after its download failed, does nothing new.
                if (contentMiddleBitMap != null) {
                    mContentIv.setOnClickListener(CommonUtils.getImageDigListener(contentMiddleBitMap, mContentIv.getContext()));
                }
            }

        });

        if (contentMiddleImage != null) {
        	mContentIv.setOnClickListener(CommonUtils.getImageDigListener(contentMiddleImage, mContentIv.getContext()));
        }
    }

    /**
     * 释放引用
     */
    private void clearMem() {
        imageCache.clear();
    }

    /**
     * A URL whose soft reference was cleared, or whose stored bitmap is null after a failed
     * download, is fetched again, and a second request for a URL that is still downloading starts
     * another download. A null return means the result arrives only through imageCallback.
     */
    public Bitmap loadDrawable(final String imageUrl, final ImageCallback imageCallback) {
        if (imageCache.containsKey(imageUrl)) {
            SoftReference<Bitmap> softReference = imageCache.get(imageUrl);
            Bitmap bitMap = softReference.get();
            if (bitMap != null) {
                return bitMap;
            }
        }
        executorService.submit(new Runnable() {
            public void run() {
                final Bitmap bitMap = ImageUtil.getUrlBitMap(imageUrl);
                // The cache is a synchronized map written from pool threads; the stored value may
                // wrap null if the download failed.
                imageCache.put(imageUrl, new SoftReference<Bitmap>(bitMap));
                handler.post(new Runnable() {
                    public void run() {
                        imageCallback.imageLoaded(bitMap, imageUrl);
                    }
                });
            }
        });
        return null;
    }

    public interface ImageCallback {
        public void imageLoaded(Bitmap imageDrawable, String imageUrl);
    }
}
