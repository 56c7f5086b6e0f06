/*
 * Wraps a Sceneform SceneView, reached only through reflection, inside a FrameLayout so a model
 * supplied by an ArObject can be shown, spun once when it appears, rotated with one finger and
 * scaled with two. The constructor builds the surface hidden and sends its peek-touch events
 * through a dynamic proxy to a GestureDetector and a ScaleGestureDetector, which call back into
 * this class. loadAndShow makes the surface visible, loads the model once into renderable and has
 * placeAndAnimate create the node; removeNode detaches that node and hides the surface again. The
 * node field is the shared switch: while it is null, scroll and scale gestures do nothing and a
 * cached renderable may be placed again. pause, resume and destroy pass the host's lifecycle on to
 * the SceneView.
 */
package jp.obnotia.vamp.ar.view;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import jp.obnotia.vamp.ar.ArMessage;
import jp.obnotia.vamp.ar.ArObject;
import jp.obnotia.vamp.log.AppLogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * The annotation only silences lint for API 24; it adds no check at run time.
 */
@TargetApi(24)
public final class ArSceneView extends FrameLayout implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener {

    /* 回転操作の軸 */
    private static final class TouchMode {
        /**
         * No axis chosen yet. The next scroll event is used only to pick an axis, and
         * PeekTouchHandler restores this value on ACTION_UP.
         */
        static final int NONE = 0;
        /**
         * Chosen when the first scroll step moves at least as far in x as in y; the model turns
         * around the world up axis.
         */
        static final int HORIZONTAL = 1;
        /**
         * Chosen when the first step moves further in y; the model turns around the world right
         * axis, with its tilt limited.
         */
        static final int VERTICAL = 2;
    }

    /**
     * Typed as its SurfaceView superclass so it can be added as a child and shown or hidden
     * without Sceneform types at compile time.
     */
    private SurfaceView sceneView = null;
    /**
     * Receives the single-finger events passed on by PeekTouchHandler; of its callbacks, only
     * onScroll does any work.
     */
    private GestureDetector gestureDetector;

    /* Sceneformを利用している箇所はリフレクションで実装している。 */

    /* 状態管理用の変数 */
    private float worldScale = 1f;                             // 実際に配置されるオブジェクトのサイズ
    private int touchMode = TouchMode.NONE;                 // オブジェクトを回転させるモードを保持
    private ScaleGestureDetector scaleDetector;                // 拡大縮小用の ScaleGestureDetector オブジェクト
    /* Sceneformで利用するClass変数たち */
    Object renderable = null;                               // Sceneformの Renderable オブジェクトを保持
    /**
     * Set by placeAndAnimate and cleared by removeNode. Gestures and repeat placement act only
     * when it is non-null or null respectively.
     */
    Object node = null;                                     // オブジェクトをレンダリングする向きなどを制御するNodeオブジェクトを保持

    /**
     * Backs the dynamic proxy registered as the scene's OnPeekTouchListener, so touches reach this
     * view without Sceneform types at compile time.
     */
    final class PeekTouchHandler implements InvocationHandler {
        private ArSceneView owner;

        /**
         * Private, so only the outer view creates it; owner is bound to that enclosing instance.
         */
        private PeekTouchHandler() {
            super();
            this.owner = ArSceneView.this;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            final String methodName = method.getName();
            AppLogger.debug();

            int matchIndex = -1;
            if (methodName.equals("onPeekTouch")) {
                matchIndex = 0;
            }
            // Only onPeekTouch is handled, and only when its second argument is a MotionEvent. Any
            // other call through the proxy does nothing and returns null.
            if (matchIndex != 0) {
                /* onPeekTouch 以外 */
            } else if (args.length >= 2 && args[1] instanceof MotionEvent) {
                /* onPeekTouch */
                final MotionEvent motionEvent = (MotionEvent) args[1];
                // One finger goes to the gesture detector, so drags reach onScroll; two or more go
                // to the scale detector, so pinches reach onScale. touchMode is reset before
                // ACTION_UP is passed on, so the next drag chooses its axis afresh.
                if (motionEvent.getPointerCount() == 1) {
                    /* タッチしている指が1本の場合、オブジェクトを回転操作する。 */
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        /* スクロールが終わったタイミングでリセット */
                        owner.touchMode = TouchMode.NONE;
                    }
                    owner.gestureDetector.onTouchEvent(motionEvent);
                } else {
                    /* 拡大縮小処理を動作させる */
                    owner.scaleDetector.onTouchEvent(motionEvent);
                }
            }
            return null;
        }
    }
    /**
     * コンストラクタ
     *
     * @param context   Context
     * @param object    {@link ArObject} ARオブジェクト
     * @throws ClassNotFoundException
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     */
    public ArSceneView(final Context context, final ArObject object) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        super(context);
        // Every Sceneform type is looked up by name, so a missing library shows up as a
        // ClassNotFoundException thrown from this constructor.
        final Class<?> sceneViewClass = Class.forName("com.google.ar.sceneform.SceneView");
        final Class<?> onPeekTouchListenerClass = Class.forName("com.google.ar.sceneform.Scene$OnPeekTouchListener");
        final Class<?> sceneClass = Class.forName("com.google.ar.sceneform.Scene");

        // SceneView is built through its Context-only constructor and cast to SurfaceView, which
        // it extends.
        final Constructor<?> sceneViewConstructor = sceneViewClass.getConstructor(Context.class);
        /* サーフェス作成 */
        this.sceneView = (SurfaceView) sceneViewConstructor.newInstance(context);
        this.sceneView.setBackgroundColor(Color.WHITE); /* サーフェスの背景は白にしておく */
        // Fills the whole frame; the progress bar that loadAndShow adds later sits on top of it.
        this.addView(this.sceneView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        final Method getSceneMethod = sceneViewClass.getMethod("getScene");
        final Object scene = getSceneMethod.invoke(this.sceneView);
        final PeekTouchHandler peekHandler = new PeekTouchHandler();
        // The proxy is created in the listener interface's own class loader so the generated class
        // can see that interface; registering it on the scene sends scene touches to
        // PeekTouchHandler.
        final Object peekTouchListener = Proxy.newProxyInstance(onPeekTouchListenerClass.getClassLoader(), new Class[]{onPeekTouchListenerClass}, peekHandler);
        final Method addOnPeekTouchListenerMethod = sceneClass.getMethod("addOnPeekTouchListener", onPeekTouchListenerClass);
        addOnPeekTouchListenerMethod.invoke(scene, peekTouchListener);
        /* 各種リスナーインスタンス初期化 */
        this.gestureDetector = new GestureDetector(context, this);
        this.scaleDetector = new ScaleGestureDetector(context, this);

        // The surface stays hidden until loadAndShow runs, and removeNode hides it again.
        this.sceneView.setVisibility(View.GONE);
        // Only the scale is read from the ArObject here; the model itself is loaded in
        // loadAndShow.
        this.worldScale = object.getScale();
    }

    /**
     * Needs renderable to be set first. Each call builds a new Node and overwrites node, so
     * callers only invoke it while node is null.
     */
    final void placeAndAnimate() throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        final Class<?> nodeClass = Class.forName("com.google.ar.sceneform.Node");
        final Class<?> renderableClass = Class.forName("com.google.ar.sceneform.rendering.Renderable");
        final Class<?> vector3Class = Class.forName("com.google.ar.sceneform.math.Vector3");
        final Class<?> quaternionClass = Class.forName("com.google.ar.sceneform.math.Quaternion");
        final Class<?> sceneViewClass = Class.forName("com.google.ar.sceneform.SceneView");
        final Class<?> sceneClass = Class.forName("com.google.ar.sceneform.Scene");
        Class.forName("com.google.ar.sceneform.Camera");
        final Class<?> quaternionEvaluatorClass = Class.forName("com.google.ar.sceneform.math.QuaternionEvaluator");

        /* Nodeを作成し、Renderableを設定する */
        node = nodeClass.newInstance();

        final Method setRenderableMethod = nodeClass.getMethod("setRenderable", renderableClass);
        setRenderableMethod.invoke(node, renderable);

        final Constructor<?> vectorConstructor = vector3Class.getConstructor(float.class, float.class, float.class);
        // The node is placed 0.15 units below and 0.5 units along -z from the world origin.
        final Object objectPosition = vectorConstructor.newInstance(0f, -.15f, -.5f);
        final Method setWorldPositionMethod = nodeClass.getMethod("setWorldPosition", vector3Class);
        setWorldPositionMethod.invoke(node, objectPosition);

        /* 1倍のベクトルを指定のスケールに調整して設定します。 */
        final Object oneVector = vector3Class.getMethod("one").invoke(null);
        // Vector3.one() scaled by worldScale gives a uniform scale; a worldScale of 0.5, for
        // example, gives (0.5, 0.5, 0.5).
        final Method scaledMethod = vector3Class.getMethod("scaled", new Class[] { float.class });
        final Object scaled = scaledMethod.invoke(oneVector, worldScale);
        final Method setWorldScaleMethod = nodeClass.getMethod("setWorldScale", vector3Class);
        setWorldScaleMethod.invoke(node, scaled);

        Method getSceneMethod = sceneViewClass.getMethod("getScene");
        Object scene = getSceneMethod.invoke(this.sceneView);
        /* Nodeをシーンの子とする  */
        Method addChildMethod = sceneClass.getMethod("addChild", nodeClass);
        // Adding the node to the scene is what makes the model visible; everything after this
        // changes only its rotation.
        addChildMethod.invoke(scene, node);

        /* （アニメーション）クォータニオンを使用して回転クォータニオンをノードに追加  */
        final Method axisAngleMethod = quaternionClass.getMethod("axisAngle", vector3Class, float.class);
        Object rotation1 = vectorConstructor.newInstance(0f, 1f, 0f);
        final Object quaternion1 = axisAngleMethod.invoke(null, rotation1, 0);
        Object rotation2 = vectorConstructor.newInstance(0f, 1f, 0f);
        final Object quaternion2 = axisAngleMethod.invoke(null, rotation2, 120);
        Object rotation3 = vectorConstructor.newInstance(0f, 1f, 0f);
        final Object quaternion3 = axisAngleMethod.invoke(null, rotation3, 240);
        Object rotation4 = vectorConstructor.newInstance(0f, 1f, 0f);
        final Object quaternion4 = axisAngleMethod.invoke(null,  rotation4, 360);
        final Method setWorldRotationMethod = nodeClass.getMethod("setWorldRotation", quaternionClass);
        // The start orientation is set now, so the model shows unrotated during the 500 ms before
        // the animator starts.
        setWorldRotationMethod.invoke(node, quaternion1);


        /* クォータニオンを回転させるアニメーター用オブジェクトを設定 */
        final ObjectAnimator animator = new ObjectAnimator();
        // The four values split the duration into three equal segments, about 333 ms for each 120
        // degrees.
        animator.setObjectValues(quaternion1,quaternion2, quaternion3, quaternion4);

        /* メソッドから名前を指定してオブジェクトのプロパティにアクセスする */
        animator.setPropertyName("worldRotation");
        // ObjectAnimator cannot interpolate quaternion objects by itself, so Sceneform's evaluator
        // is created by name and cast to the platform TypeEvaluator.
        final Object typeEvaluator = quaternionEvaluatorClass.newInstance();
        animator.setEvaluator((TypeEvaluator) typeEvaluator);
        // A repeat count of 0 and a linear interpolator give one turn at constant speed.
        animator.setRepeatCount(0);
        animator.setInterpolator(new LinearInterpolator());
        /* モデル本体のアニメーション時間設定 */
        animator.setDuration(1000L);

        // The target is set last; the worldRotation setter takes a Quaternion, which matches the
        // keyframe values and the evaluator.
        animator.setTarget(node);
        /* アニメーションを0.5秒後に再生する */
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                animator.start();
            }
        }, 500L);
    }

    /**
     * The surface is created once in the constructor and never replaced.
     */
    public final SurfaceView getSceneView() {
        return this.sceneView;
    }

    /**
     * ARオブジェクトを表示する。
     *
     * @param object    {@link ArObject} ARオブジェクト
     * @throws ClassNotFoundException
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     */
    public final void loadAndShow(final ArObject object) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        // The surface is shown first, so it is already visible behind the progress bar while the
        // model loads.
        this.sceneView.setVisibility(View.VISIBLE);
        // Three cases: with no model yet, one is loaded; a cached model with no node is placed
        // again at once; a model that is already placed is left as it is.
        if (this.renderable == null) {
            // The centred progress bar is removed when the callback finishes, whether loading
            // succeeded or failed.
            final ProgressBar progressBar = new ProgressBar(this.getContext());
            final LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            this.addView(progressBar, params);
            try {
                object.loadModel(this.getContext(), new ArObject.ArObjectCallback() {
                    @Override
                    public void onResult(final ArMessage message, final Object renderable) {
                        if (message.getType() == ArMessage.ArMessageType.NO_ERROR) {
                            AppLogger.info("ARObject build success.");
                            // The renderable is cached even when placement is skipped, so a call
                            // after removeNode can reuse it without loading again.
                            ArSceneView.this.renderable = renderable; /* ARオブジェクト本体を保持 */
                            // An existing node means a model is already placed, so a second one is
                            // not stacked on it.
                            if (renderable != null && ArSceneView.this.node == null) {
                                try {
                                    /* ARオブジェクトを表示状態に変更する。 */
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                ArSceneView.this.placeAndAnimate();
                                            } catch (final Exception e) {
                                                Toast.makeText(ArSceneView.this.getContext(), "Internal Error", Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }, 500l);
                                } catch (final Exception e) {
                                    AppLogger.error(e.getMessage());
                                    ArSceneView.this.removeView(progressBar);
                                    Toast.makeText(ArSceneView.this.getContext(), "Internal Error", Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            AppLogger.error("ARObject build failed." + message.getMessage());
                            Toast.makeText(ArSceneView.this.getContext(), "Download Error", Toast.LENGTH_LONG).show();
                        }
                        // Runs for both success and failure, after any placement has been posted.
                        ArSceneView.this.removeView(progressBar);
                    }
                });
            } catch (final Exception e) {
                // A failure thrown directly by loadModel removes the bar and is rethrown so the
                // caller sees it.
                AppLogger.error(e.getMessage());
                this.removeView(progressBar);
                throw e;
            }
        } else if (this.node == null) {
            // The cached renderable is placed again only when no Node is present, which avoids
            // stacking two models.
            this.placeAndAnimate();
        }
    }

    /**
     * ARオブジェクトの削除
     *
     * @throws ClassNotFoundException
     * @throws IllegalAccessException
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     */
    public final void removeNode() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        final Class<?> sceneViewClass = Class.forName("com.google.ar.sceneform.SceneView");
        final Class<?> sceneClass = Class.forName("com.google.ar.sceneform.Scene");
        final Class<?> nodeClass = Class.forName("com.google.ar.sceneform.Node");

        // Both fields are checked before the scene is touched. Clearing node lets loadAndShow
        // place the cached renderable again, because the renderable itself is kept.
        if (this.node != null && this.sceneView != null) {
            final Method getSceneMethod = sceneViewClass.getMethod("getScene");
            final Object scene = getSceneMethod.invoke(this.sceneView);

            final Method removeChildMethod = sceneClass.getMethod("removeChild", nodeClass);
            removeChildMethod.invoke(scene, this.node);

            this.node = null;
        }
        // The surface is hidden even when no node was present.
        this.sceneView.setVisibility(View.GONE);
    }

    /*
     * SceneViewのライフサイクル処理
     */

    public final void pause() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // pause, resume and destroy each look up the SceneView method of the same name and call it
        // on the surface.
        final Class<?> sceneViewClass = Class.forName("com.google.ar.sceneform.SceneView");
        final Method pauseMethod = sceneViewClass.getMethod("pause");
        pauseMethod.invoke(this.sceneView);
    }

    public final void resume() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        final Class<?> sceneViewClass = Class.forName("com.google.ar.sceneform.SceneView");
        final Method resumeMethod = sceneViewClass.getMethod("resume");
        resumeMethod.invoke(this.sceneView);
    }

    public final void destroy() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        final Class<?> sceneViewClass = Class.forName("com.google.ar.sceneform.SceneView");
        final Method destroyMethod = sceneViewClass.getMethod("destroy");
        destroyMethod.invoke(this.sceneView);
    }

    @Override
    public final boolean onScale(final ScaleGestureDetector scaleGestureDetector) {
        /* ARオブジェクトが配置されている場合のみ拡大縮小する */
        if(node != null) {
            try {
                final Class<?> nodeClass = Class.forName("com.google.ar.sceneform.Node");
                final Class<?> vector3Class = Class.forName("com.google.ar.sceneform.math.Vector3");
                // The factor is relative to the last handled event, so multiplying the current
                // scale compounds it: a scale of 1.0 followed by factors 1.1 and 1.1 gives about
                // 1.21.
                final float scaleFactor = scaleGestureDetector.getScaleFactor();

                final Method getWorldScaleMethod = nodeClass.getMethod("getWorldScale");
                final Object currentScale = getWorldScaleMethod.invoke(node);

                final Method scaledMethod = vector3Class.getMethod("scaled", float.class);
                final Object scaledValue = scaledMethod.invoke(currentScale, scaleFactor);

                final Method setWorldScaleMethod = nodeClass.getMethod("setWorldScale", vector3Class);
                setWorldScaleMethod.invoke(node, scaledValue);
            } catch(final Exception e) {
                AppLogger.error(e.getMessage());
            }

            // Returning true tells the detector the event was used, so the next factor is measured
            // from this span.
            return true;
        }
        return false;
    }

    /**
     * Returning false while no node is placed makes the detector ignore that pinch, so onScale is
     * not called for it.
     */
    @Override
    public final boolean onScaleBegin(final ScaleGestureDetector scaleGestureDetector) {
        /* ARオブジェクトが配置された後ならばtrue */
        return node != null;
    }

    @Override
    public final void onScaleEnd(final ScaleGestureDetector scaleGestureDetector) {
        /* NOP */
    }

    /* ON_SCROLL */
    @Override
    public final boolean onScroll(final MotionEvent motionEvent, final MotionEvent motionEvent1, final float xPos, final float yPos) {
        /* nodeが作成されている場合のみ */
        if (node != null) {
            // The first scroll step of a drag only picks the axis and turns nothing. Ties go to
            // horizontal: distances of (5, 5) select HORIZONTAL.
            if (touchMode == TouchMode.NONE) {
                /* スクロール開始時 スクロール距離の大小を判定し、Y軸 / X軸 どちらを軸に回転させるかをフラグに記録する */
                touchMode = Math.abs(xPos) >= Math.abs(yPos) ? TouchMode.HORIZONTAL : TouchMode.VERTICAL;
            } else {
                try {
                    // xPos and yPos are the distances moved since the previous scroll event, as
                    // GestureDetector reports them.
                    final Class<?> nodeClass = Class.forName("com.google.ar.sceneform.Node");
                    final Class<?> vector3Class = Class.forName("com.google.ar.sceneform.math.Vector3");
                    final Class<?> quaternionClass = Class.forName("com.google.ar.sceneform.math.Quaternion");

                    final Field qXField = quaternionClass.getField("x");
                    final Field qYField = quaternionClass.getField("y");
                    final Field qZField = quaternionClass.getField("z");
                    final Field qWField = quaternionClass.getField("w");

                    // A horizontal drag rebuilds the rotation from its y and w parts only,
                    // dropping any x or z tilt, and then adds the new turn about up.
                    if(touchMode == TouchMode.HORIZONTAL) {
                        /* Y軸 に対してのみ */
                        final Method getWorldRotationMethod = nodeClass.getMethod("getWorldRotation");
                        final Object currentWorldRotation = getWorldRotationMethod.invoke(node);

                        /* 上方向の Vector3 の取得 */
                        final Method upMethod = vector3Class.getMethod("up");
                        final Object vectorUp = upMethod.invoke(null);

                        /* 現在の回転状態から X Z成分を落としたクォータニオンを算出 */
                        final Constructor<?> quaternionConstructor = quaternionClass.getConstructor(float.class, float.class, float.class, float.class);
                        final Object currentRotationOnlyY =
                                quaternionConstructor.newInstance(0f,
                                        qYField.getFloat(currentWorldRotation),
                                        0f,
                                        qWField.getFloat(currentWorldRotation));

                        /* vectorUp を軸方向とした スクロール移動量分だけ回転するクォータニオンを作成 */
                        final Method axisAngelMethod = quaternionClass.getMethod("axisAngle", vector3Class, float.class);
                        /* スクロール量に係数をかけて回転角とする */
                        final Object currentRotationDelta = axisAngelMethod.invoke(null, vectorUp, -xPos * .3f);

                        /* 現在の回転状態から2つのクォータニオンの乗算をかけて、現在の回転状態から Y 軸のみ変遷させたクォータニオンを作る */
                        final Method multiplyMethod = quaternionClass.getMethod("multiply", quaternionClass, quaternionClass);
                        // Each step turns the model by -0.3 degrees per pixel. A 10-pixel step to
                        // the right has a distance of -10 and so turns it +3 degrees.
                        final Object nowQuaternion = multiplyMethod.invoke(null, currentRotationOnlyY, currentRotationDelta);

                        /* 最終的に算出したクォータニオンをセットして、Y軸方向への回転を行う */
                        final Method setRotationMethod = nodeClass.getMethod("setWorldRotation", quaternionClass);
                        setRotationMethod.invoke(node, nowQuaternion);

                    } else if (touchMode == TouchMode.VERTICAL){
                        /* X軸 に対してのみ */
                        final Method getWorldRotationMethod = nodeClass.getMethod("getWorldRotation");
                        // Only the x and w parts are kept, so any turn about y from earlier
                        // horizontal drags is dropped here.
                        final Object currentWorldRotation = getWorldRotationMethod.invoke(node);

                        /* 右方向の Vector3 の取得 */
                        final Method rightMethod = vector3Class.getMethod("right");
                        final Object vectorRight = rightMethod.invoke(null);

                        /* 現在の回転状態から Y Z成分を落としたクォータニオンを算出 */
                        final Constructor<?> quaternionConstructor = quaternionClass.getConstructor(float.class, float.class, float.class, float.class);
                        final Object currentRotationOnlyX =
                                quaternionConstructor.newInstance(qXField.getFloat(currentWorldRotation),
                                        0f,
                                        0f,
                                        qWField.getFloat(currentWorldRotation));

                        /* vectorRight を軸方向とした スクロール移動量分だけ回転するクォータニオンを作成 */
                        final Method axisAngelMethod = quaternionClass.getMethod("axisAngle", vector3Class, float.class);
                        /* スクロール量に係数をかけて回転角とする */
                        final Object currentRotationDelta = axisAngelMethod.invoke(null, vectorRight, -yPos * .3f);

                        /* 現在の回転状態から2つのクォータニオンの乗算をかけて、現在の回転状態から X 軸のみ変遷させたクォータニオンを作る */
                        final Method multiplyMethod = quaternionClass.getMethod("multiply", quaternionClass, quaternionClass);
                        final Method setRotationMethod = nodeClass.getMethod("setWorldRotation", quaternionClass);

                        // The tilt check below runs after this rotation is set and overwrites it
                        // when it is out of range.
                        final Object nowQuaternion = multiplyMethod.invoke(null, currentRotationOnlyX, currentRotationDelta);
                        /* 最終的に算出したクォータニオンをセットして、X軸方向への回転を行う */
                        setRotationMethod.invoke(node, nowQuaternion);


                        /* 最大 / 最小角度 制限処理 */
                        final float x = qXField.getFloat(nowQuaternion);
                        final float y = qYField.getFloat(nowQuaternion);
                        final float z = qZField.getFloat(nowQuaternion);
                        final float w = qWField.getFloat(nowQuaternion);

                        AppLogger.debug();

                        final double angle = Math.acos(w) * 2;
                        final double normalizedX = x / Math.sin(Math.acos(w));
                        final double normalizedY = y / Math.sin(Math.acos(w));
                        final double normalizedZ = z / Math.sin(Math.acos(w));

                        AppLogger.debug();

                        final Constructor<?> quaternionConstructor1 = quaternionClass.getConstructor(float.class, float.class, float.class, float.class);
                        /* X軸回りの回転角を ±0.9599311 ラジアンの範囲に制限する */
                        final double tilt = 2 * Math.atan(x / w);
                        // 2·atan(x/w) is the angle about x of the new quaternion. The limit of
                        // 0.9599311 rad is about 55 degrees and is converted with Math.toDegrees
                        // because axisAngle takes degrees. For example, x = 0.5 and w = 0.866 give
                        // about 1.047 rad, so the node is set to +55 degrees.
                        if(tilt > 0.9599311) {
                            final Object limitRotation = axisAngelMethod.invoke(null, vectorRight, (float) Math.toDegrees(0.9599311));
                            setRotationMethod.invoke(node, limitRotation);
                        } else if (tilt < -0.9599311){
                            final Object limitRotation = axisAngelMethod.invoke(null, vectorRight, (float) -Math.toDegrees(0.9599311));
                            setRotationMethod.invoke(node, limitRotation);
                        }
                    }
                } catch (final Exception e) {
                    AppLogger.error(e.getMessage());
                }
            }
            // True is returned whenever a node exists, including the axis-choosing step and steps
            // whose reflection failed.
            return true;
        }
        return false;
    }

    /* Gesture Detector のオーバーライド 実装不要 */
    @Override public final void onLongPress(final MotionEvent motionEvent) {}
    @Override public final void onShowPress(final MotionEvent motionEvent) { }
    /**
     * onDown returning false does not block later scroll callbacks, because PeekTouchHandler feeds
     * events to the detector directly rather than through View touch dispatch.
     */
    @Override public final boolean onSingleTapUp(final MotionEvent motionEvent) { return false;}
    @Override public final boolean onDown(final MotionEvent motionEvent) { return false; }
    @Override public final boolean onFling(final MotionEvent motionEvent, final MotionEvent motionEvent1, final float xVelocity, final float yVelocity) { return false; }
}
