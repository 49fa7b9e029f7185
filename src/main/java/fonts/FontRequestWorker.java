package fonts;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;
import androidx.core.graphics.TypefaceCompat;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;
import androidx.core.util.Consumer;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * Loads typefaces from a font provider, caching up to 16 by request identifier and style.
 * Concurrent requests for the same key share one load.
 */
abstract class FontRequestWorker {
    static final LruCache cache = new LruCache(16);
    private static final ExecutorService executor = ContextManager.createExecutor("fonts-androidx", 10, 10000);
    static final Object lock = new Object();
    // Callbacks waiting for a font load that is already running, by cache key
    static final SimpleArrayMap pendingRequests = new SimpleArrayMap();

    /**
     * Status 0 means success. The typeface constructor always sets 0, and the status constructor
     * always leaves typeface null.
     */
    static final class TypefaceResult {
        final Typeface typeface;
        final int status;

        TypefaceResult(int statusCode) {
            this.typeface = null;
            this.status = statusCode;
        }

        TypefaceResult(Typeface typeface) {
            this.typeface = typeface;
            this.status = 0;
        }

        boolean isSuccess() {
            return this.status == 0;
        }
    }

    /**
     * The same request in two styles gets two keys, such as "id-0" and "id-1", so each style is
     * cached separately.
     */
    private static String buildKey(FontRequest request, int style) {
        return request.getIdentifier() + "-" + style;
    }

    /**
     * Provider status 1 maps to -2 and any other nonzero status to -3. No fonts gives 1. The first
     * nonzero font result code is returned, with negatives collapsed to -3. Otherwise the result
     * is 0.
     */
    private static int getStatusCode(FontsContractCompat.FontFamilyResult fontFamilyResult) {
        int statusCode = fontFamilyResult.getStatusCode();
        int result = 0;
        if (statusCode != 0) {
            return statusCode != 1 ? -3 : -2;
        }
        FontsContractCompat.FontInfo[] fonts = fontFamilyResult.getFonts();
        if (fonts == null || fonts.length == 0) {
            result = 1;
        } else {
            for (FontsContractCompat.FontInfo fontInfo : fonts) {
                int resultCode = fontInfo.getResultCode();
                if (resultCode != 0) {
                    if (resultCode < 0) {
                        return -3;
                    }
                    return resultCode;
                }
            }
        }
        return result;
    }

    /**
     * Only a successful typeface is cached, so a failed load is tried again on the next call. A
     * missing provider package yields -1.
     */
    static TypefaceResult createTypeface(String key, Context context, FontRequest fontRequest, int style) {
        LruCache lruCache = cache;
        Typeface typeface = (Typeface) lruCache.get(key);
        if (typeface != null) {
            return new TypefaceResult(typeface);
        }
        try {
            FontsContractCompat.FontFamilyResult fontFamily = FontProvider.getFontFamily(context, fontRequest, null);
            int statusCode = getStatusCode(fontFamily);
            if (statusCode != 0) {
                return new TypefaceResult(statusCode);
            }
            Typeface newTypeface = TypefaceCompat.createFromFontInfo(context, null, fontFamily.getFonts(), style);
            if (newTypeface == null) {
                return new TypefaceResult(-3);
            }
            lruCache.put(key, newTypeface);
            return new TypefaceResult(newTypeface);
        } catch (PackageManager.NameNotFoundException e) {
            return new TypefaceResult(-1);
        }
    }

    static Typeface requestTypeface(final Context context, final FontRequest fontRequest, final int style, Executor callerExecutor, final ResultCallback callback) {
        final String key = buildKey(fontRequest, style);
        Typeface typeface = (Typeface) cache.get(key);
        // On a cache hit the callback runs on the calling thread before the method returns.
        if (typeface != null) {
            callback.onResult(new TypefaceResult(typeface));
            return typeface;
        }
        Consumer<TypefaceResult> resultConsumer = new Consumer<TypefaceResult>() {
            @Override
            public void accept(TypefaceResult typefaceResult) {
                // Callbacks always receive a non-null result; a null becomes -3.
                if (typefaceResult == null) {
                    typefaceResult = new TypefaceResult(-3);
                }
                callback.onResult(typefaceResult);
            }
        };
        // The first caller for a key registers the list and starts the load. Later callers only
        // append and return null, and are answered when that load finishes.
        synchronized (lock) {
            SimpleArrayMap pendingMap = pendingRequests;
            ArrayList callbacks = (ArrayList) pendingMap.get(key);
            if (callbacks != null) {
                callbacks.add(resultConsumer);
                return null;
            }
            ArrayList newCallbacks = new ArrayList();
            newCallbacks.add(resultConsumer);
            pendingMap.put(key, newCallbacks);
        }
        Callable<TypefaceResult> fetchTask = new Callable<TypefaceResult>() {
            @Override
            public TypefaceResult call() {
                try {
                    return FontRequestWorker.createTypeface(key, context, fontRequest, style);
                } catch (Throwable e) {
                    // Any failure inside the load is reported as -3 rather than thrown to the
                    // executor.
                    return new TypefaceResult(-3);
                }
            }
        };
        Consumer<TypefaceResult> replyConsumer = new Consumer<TypefaceResult>() {
            @Override
            public void accept(TypefaceResult typefaceResult) {
                ArrayList pending;
                int index = 0;
                // The key is removed under the lock, so a request after this point starts a new
                // load instead of joining a list already being answered. Callbacks then run
                // outside the lock.
                synchronized (FontRequestWorker.lock) {
                    SimpleArrayMap pendingMap = FontRequestWorker.pendingRequests;
                    pending = (ArrayList) pendingMap.get(key);
                    if (pending != null) {
                        pendingMap.remove(key);
                    } else {
                        return;
                    }
                }
                while (index < pending.size()) {
                    ((Consumer) pending.get(index)).accept(typefaceResult);
                    index++;
                }
            }
        };
        // A null executor falls back to the shared pool.
        if (callerExecutor == null) {
            callerExecutor = executor;
        }
        ContextManager.executeAsync(callerExecutor, fetchTask, replyConsumer);
        return null;
    }

    static Typeface requestTypefaceSync(final Context context, final FontRequest fontRequest, ResultCallback callback, final int style, int timeout) {
        final String key = buildKey(fontRequest, style);
        Typeface typeface = (Typeface) cache.get(key);
        if (typeface != null) {
            callback.onResult(new TypefaceResult(typeface));
            return typeface;
        } else if (timeout == -1) {
            TypefaceResult createTypeface = createTypeface(key, context, fontRequest, style);
            callback.onResult(createTypeface);
            return createTypeface.typeface;
        } else {
            try {
                TypefaceResult typefaceResult = (TypefaceResult) ContextManager.executeSync(executor, new Callable<TypefaceResult>() {
                    @Override
                    public TypefaceResult call() {
                        return FontRequestWorker.createTypeface(key, context, fontRequest, style);
                    }
                }, timeout);
                callback.onResult(typefaceResult);
                return typefaceResult.typeface;
            } catch (InterruptedException e) {
                // An interrupted wait reports -3 and returns null.
                callback.onResult(new TypefaceResult(-3));
                return null;
            }
        }
    }
}
