/*
 * Talks to ARCore only by reflection on class and method names, so nothing here refers to those
 * types directly. isSceneformAvailable probes for the classes. checkAvailability reports device
 * support to a listener. requestInstall asks ARCore to install or update itself and maps the reply
 * to an InstallResult code. The instance part is a separate holder of a mode, payload, label,
 * extras and URL set through setters.
 */
package jp.obnotia.vamp.ar;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import jp.obnotia.vamp.log.AppLogger;

public class ArCoreHelper {
    /**
     * These fields are written only through the setters below; payload and extras have setters but
     * no getters in this class.
     */
    private int mode;
    private Object payload;
    private String label;
    private Map extras;
    private String url;

    /**
     * Install outcomes as the ints 1 to 3; values() hands out a clone so callers cannot change
     * VALUES.
     */
    public static final class InstallResult {
        public static final int INSTALL_REQUESTED = 1;
        public static final int INSTALLED = 2;
        public static final int NOT_INSTALLED = 3;
        private static final int[] VALUES = new int[]{INSTALL_REQUESTED, INSTALLED, NOT_INSTALLED};

        public static int[] values() {
            return VALUES.clone();
        }

        protected InstallResult() {
        }
    }

    public interface AvailabilityListener {
        void onAvailabilityChecked(boolean supported);
    }

    /**
     * True only if both the ARCore Session class and the Sceneform Node class can be loaded;
     * either one missing gives false.
     */
    public static boolean isSceneformAvailable() {
        try {
            Class.forName("com.google.ar.core.Session");
            Class.forName("com.google.ar.sceneform.Node");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Reflectively calls ArCoreApk.getInstance().checkAvailability(context) and reads isTransient
     * and isSupported off the returned Availability. Any exception, including a missing ARCore
     * class, reports false to the listener. A null listener is tolerated.
     */
    public static void checkAvailability(final ArCoreHelper.AvailabilityListener listener, final Context context) {
        try {
            Class<?> arCoreApkClazz = Class.forName("com.google.ar.core.ArCoreApk");
            Class<?> arCoreApkAvailabilyclazz = Class.forName("com.google.ar.core.ArCoreApk$Availability");

            Method instanceMethod = arCoreApkClazz.getMethod("getInstance");
            Object instance = instanceMethod.invoke(null);

            Method checkAvailabilityMethod = arCoreApkClazz.getMethod("checkAvailability", Context.class);
            Object availability = checkAvailabilityMethod.invoke(instance, context);
            // The Handler binds to the calling thread's Looper, so this must run on a thread that
            // has one. A transient result does not return early: the listener gets the current
            // isSupported value at once, and again from each retry 200 ms later, so it can be
            // called more than once.
            if (((Boolean)arCoreApkAvailabilyclazz.getMethod("isTransient").invoke(availability)).booleanValue()) {
                // availability is still being resolved, so check again shortly
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ArCoreHelper.checkAvailability(listener, context);
                    }
                }, 200L);
            }

            boolean availabile = ((Boolean)arCoreApkAvailabilyclazz.getMethod("isSupported").invoke(availability)).booleanValue();
            if (listener != null) {
                listener.onAvailabilityChecked(availabile);
            }
        } catch (Exception e) {
          e.printStackTrace();
          if(listener != null)
              listener.onAvailabilityChecked(false);
        }
    }

    /**
     * Picks the ARCore requestInstall overload: when both the OPTIONAL install behavior and the
     * FEATURE message type are found among the enum constants it uses the four-argument form,
     * otherwise the two-argument form. The returned status name is upper-cased and mapped:
     * INSTALL_REQUESTED to 1, INSTALLED to 2, anything else to 3. Exceptions are printed and
     * rethrown to the caller.
     */
    public static int requestInstall(Activity activity, boolean userRequested) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        try {
            String behavior_optional = "OPTIONAL";
            String message_feature = "FEATURE";

            Class<?> arCoreApkClazz = Class.forName("com.google.ar.core.ArCoreApk");
            Class<?> arCoreApkInstallBehaiviorClazz = Class.forName("com.google.ar.core.ArCoreApk$InstallBehavior");
            Class<?> arCoreApkInstallUserMessageClazz = Class.forName("com.google.ar.core.ArCoreApk$UserMessageType");

            Method instanceMethod = arCoreApkClazz.getMethod("getInstance");
            // getInstance is static, so the class object passed as receiver is ignored by invoke.
            Object instance = instanceMethod.invoke(arCoreApkClazz);

            Object installBehavior = null;
            Object[] behaviors = arCoreApkInstallBehaiviorClazz.getEnumConstants();

            // Names are compared after upper-casing, and the loop does not stop at a match, so the
            // last matching constant wins.
            for (Object obj : behaviors) {
                if (obj.toString().toUpperCase().equals(behavior_optional)) {
                    installBehavior = obj;
                }
            }

            Object messageType = null;
            Object[] messages = arCoreApkInstallUserMessageClazz.getEnumConstants();

            for (Object obj : messages) {
                if (obj.toString().toUpperCase().equals(message_feature)){
                    messageType = obj;
                }
            }

            String installStatus;
            if (installBehavior != null && messageType != null) {
                Method requestInstallMethod = arCoreApkClazz.getMethod("requestInstall", Activity.class, boolean.class, arCoreApkInstallBehaiviorClazz, arCoreApkInstallUserMessageClazz);
                Object requestInstallStatus = requestInstallMethod.invoke(instance, activity, userRequested, installBehavior, messageType);
                installStatus = requestInstallStatus.toString().toUpperCase();
            } else {
                Method requestInstallMethod = arCoreApkClazz.getMethod("requestInstall", Activity.class, boolean.class);
                Object requestInstallStatus = requestInstallMethod.invoke(instance, activity, userRequested);
                installStatus = requestInstallStatus.toString().toUpperCase();
            }

            AppLogger.debug();
            return installStatus.equals("INSTALL_REQUESTED") ? InstallResult.INSTALL_REQUESTED : installStatus.equals("INSTALLED") ? InstallResult.INSTALLED : InstallResult.NOT_INSTALLED;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setExtras(Map extras) {
        this.extras = extras;
    }

    public int getMode() {
        return this.mode;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLabel() {
        return this.label;
    }

    public String getUrl() {
        return this.url;
    }
}
