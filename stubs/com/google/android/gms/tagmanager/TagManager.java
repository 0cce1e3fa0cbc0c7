// Stand-in for Google Tag Manager (com.google.android.gms.tagmanager.TagManager; the served
// play-services-analytics 8.4.0 clashes with play-services-base 16). Nothing is fetched: loading
// a container answers, on the main thread, with a holder whose status is success, as the real
// one does when it falls back to the default container bundled in the app (res/raw).
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.concurrent.TimeUnit;

public class TagManager {
    private static TagManager instance;

    private final DataLayer dataLayer = new DataLayer();

    public static synchronized TagManager getInstance(Context context) {
        if (instance == null) {
            instance = new TagManager();
        }
        return instance;
    }

    public void setVerboseLoggingEnabled(boolean enable) {
    }

    public DataLayer getDataLayer() {
        return dataLayer;
    }

    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId,
                                                                        int defaultContainerResourceId) {
        return new LoadedContainer();
    }

    /** A load that has already finished with the default container. */
    private static class LoadedContainer extends PendingResult<ContainerHolder> {
        private final ContainerHolder holder = new ContainerHolder() {
            @Override
            public Status getStatus() {
                return Status.RESULT_SUCCESS;
            }
        };
        private boolean canceled;

        @Override
        public ContainerHolder await() {
            return holder;
        }

        @Override
        public ContainerHolder await(long time, TimeUnit unit) {
            return holder;
        }

        @Override
        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public void setResultCallback(final ResultCallback<? super ContainerHolder> callback) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!canceled) {
                        callback.onResult(holder);
                    }
                }
            });
        }

        @Override
        public void setResultCallback(ResultCallback<? super ContainerHolder> callback, long time,
                                      TimeUnit unit) {
            setResultCallback(callback);
        }
    }
}
