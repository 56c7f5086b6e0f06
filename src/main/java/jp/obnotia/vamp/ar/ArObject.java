/*
 * Carries what the AR view needs about one ad: the model URL, its scale, the link URL and a button
 * label. It is serializable so it can travel in an intent. The constructor copies these from a
 * checked ArContent. loadModel builds a Sceneform ModelRenderable from the URL through reflection.
 * It then chains two dynamic proxies onto the resulting CompletableFuture: a Consumer that reports
 * success and a Function that reports failure, both through the same ArObjectCallback.
 */
package jp.obnotia.vamp.ar;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import jp.obnotia.vamp.log.AppLogger;

public final class ArObject implements Serializable {
    private String contentUrl;
    private String buttonText;
    private String linkUrl;
    private float scale;

    /**
     * Stands in for java.util.function.Consumer; only a call named accept reaches the callback,
     * and every call returns null.
     */
    final class ModelAcceptHandler implements InvocationHandler {
        private ArObject owner;
        private ArObject.ArObjectCallback callback;

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String methodName = method.getName();
            StringBuilder sb = new StringBuilder();
            sb.append(methodName).append(" called.");
            AppLogger.debug();
            switch (methodName.hashCode()) {
                case -1423461112:
                    if (methodName.equals("accept")) {
                        Object arObject;
                        // args[0] is the value the future completed with; a non-null one is passed
                        // on with NO_ERROR, while a null one is reported as NETWORK_ERROR with no
                        // object.
                        arObject = args[0];
                        if (this.callback != null) {
                            if (arObject != null) {
                                this.callback.onResult(new ArMessage(ArMessage.ArMessageType.NO_ERROR, ""), arObject);
                            } else {
                                this.callback.onResult(new ArMessage(ArMessage.ArMessageType.NETWORK_ERROR, "Unable to ar load object."), null);
                            }
                        } else {
                            // Without a callback the result is only logged.
                            AppLogger.debug();
                        }
                    }

                default:
            }
            return null;
        }

        public ModelAcceptHandler(ArObject.ArObjectCallback callback) {
            this.owner = ArObject.this;
            this.callback = callback;
        }
    }


    /**
     * Stands in for the java.util.function.Function given to exceptionally, so apply receives the
     * failure's Throwable. It always reports NETWORK_ERROR with a null object, using the
     * Throwable's message, or a fixed text when the Throwable is null. It returns null as the
     * recovered value.
     */
    final class ModelLoadHandler implements InvocationHandler {
        private ArObject owner;
        private ArObject.ArObjectCallback callback;

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String methodName = method.getName();
            StringBuilder sb = new StringBuilder();
            sb.append(methodName).append(" called.");
            AppLogger.debug();
            switch (methodName.hashCode()) {
                case 93029230:
                    if (methodName.equals("apply")) {
                        Throwable ex = (Throwable) args[0];
                        if (this.callback != null) {
                            if (ex != null) {
                                this.callback.onResult(new ArMessage(ArMessage.ArMessageType.NETWORK_ERROR, ex.getMessage()), null);
                            } else {
                                this.callback.onResult(new ArMessage(ArMessage.ArMessageType.NETWORK_ERROR, "Unable to load ar object."), null);
                            }
                        } else {
                            AppLogger.debug();
                        }
                    }
                default:
            }
            return null;
        }

        public ModelLoadHandler(ArObject.ArObjectCallback callback) {
            this.owner = ArObject.this;
            this.callback = callback;
        }
    }


    public final float getScale() {
        return scale;
    }

    public interface ArObjectCallback {
        void onResult(ArMessage message, Object object);
    }

    // Builds the Sceneform model through reflection and reports the outcome to the callback.
    @TargetApi(24)
    public final void loadModel(Context context, ArObject.ArObjectCallback callback) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // These lookups throw ClassNotFoundException when Sceneform is absent, before anything is
        // built; CompletableFuture and the java.util.function types exist on Android from API 24,
        // matching the TargetApi annotation.
        Class<?> arModelRenderableClazz = Class.forName("com.google.ar.sceneform.rendering.ModelRenderable");
        Class<?> arModelRenderableBuilderClazz = Class.forName("com.google.ar.sceneform.rendering.ModelRenderable$Builder");
        Class<?> arCompletableFutureClazz = Class.forName("java.util.concurrent.CompletableFuture");
        Class<?> arConsumerClazz = Class.forName("java.util.function.Consumer");
        Class<?> arFunctionClazz = Class.forName("java.util.function.Function");

        Method builderMethod = arModelRenderableClazz.getMethod("builder");
        Object builder = builderMethod.invoke(null);

        Method setSourceMethod = arModelRenderableBuilderClazz.getMethod("setSource", new Class[]{Context.class, Uri.class});
        // The model source is the contentUrl stored by the constructor, parsed as a Uri.
        Object setSourceResult = setSourceMethod.invoke(builder, new Object[]{context, Uri.parse(this.contentUrl)});

        Method buildMethod = arModelRenderableBuilderClazz.getMethod("build");
        Object buildResult = buildMethod.invoke(setSourceResult);

        Method thenAcceptMethod = arCompletableFutureClazz.getMethod("thenAccept", new Class[]{Class.forName("java.util.function.Consumer")});
        // thenAccept runs the Consumer proxy once the renderable has been built.
        Object thenAcceptResult = thenAcceptMethod.invoke(buildResult, new Object[]{Proxy.newProxyInstance(arConsumerClazz.getClassLoader(), new Class[]{arConsumerClazz}, new ArObject.ModelAcceptHandler(callback))});

        Method exceptionallyMethod = arCompletableFutureClazz.getMethod("exceptionally", new Class[]{Class.forName("java.util.function.Function")});
        // exceptionally is attached to the thenAccept stage, so the Function proxy fires when
        // building fails and also when the Consumer itself throws; after a successful build and
        // accept it is not called.
        exceptionallyMethod.invoke(thenAcceptResult, new Object[]{Proxy.newProxyInstance(arFunctionClazz.getClassLoader(), new Class[]{arFunctionClazz}, new ArObject.ModelLoadHandler(callback))});
    }

    public final String getButtonText() {
        return this.buttonText;
    }

    public final String getLinkUrl() {
        return this.linkUrl;
    }

    /**
     * Fails fast, in order: null content, an empty content URL, then an empty VAST click-through
     * URL, which is stored as the link URL. A null getVast() would throw
     * NullPointerException here rather than ArLoadException.
     */
    public ArObject(ArContent arContent, String contentUrl) throws ArLoadException {
        if(arContent == null) {
            throw new ArLoadException("arVAST is null.");
        } else if(TextUtils.isEmpty(arContent.getContentUrl())) {
            throw new ArLoadException("contentURL not found in VAST.");
        } else if (TextUtils.isEmpty(arContent.getVast().getClickThrough())) {
            throw new ArLoadException("linkURL not found in VAST.");
        } else {
            // The stored content URL is the contentUrl argument; arContent's own URL is only
            // tested for emptiness. scale comes from arContent, where it is 1.0 unless a positive
            // value was parsed. buttonText is the same fixed label for every object.
            this.contentUrl = contentUrl;
            this.linkUrl = arContent.getVast().getClickThrough();
            this.buttonText = "商品の詳細をみる";
            this.scale = arContent.getScale();
        }
    }
}
