/*
 * Stand-in for wendu.dsbridge.DWebView, the JavaScript-bridge WebView library (not served).
 * Only what MoreAppsView uses: addJavascriptObject and callHandler, over a plain WebView.
 */
package wendu.dsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Page script calls native methods through one object, {@code window._dsbridge}:
 * {@code _dsbridge.call("ns.method", JSON.stringify({data: arg}))} answers
 * {@code {"code":0,"data":result}}, or code -1 when no such method is exposed. Native code calls the
 * page's handlers registered in {@code window._dsf}.
 */
@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
public class DWebView extends WebView {
    private final Map<String, Object> javascriptObjects = new HashMap<>();

    public DWebView(Context context) {
        super(context);
        init();
    }

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new Bridge(), "_dsbridge");
    }

    /**
     * Exposes the object's @JavascriptInterface methods that take one Object argument; a null
     * namespace means no prefix.
     */
    public void addJavascriptObject(Object object, String namespace) {
        javascriptObjects.put(namespace == null ? "" : namespace, object);
    }

    /**
     * Runs the page handler {@code window._dsf[method]} with args, if the page registered one.
     */
    public void callHandler(String method, Object[] args) {
        JSONArray jsonArgs = new JSONArray(Arrays.asList(args == null ? new Object[0] : args));
        String script = "(function(){var f=window._dsf&&window._dsf[" + JSONObject.quote(method)
                + "];if(typeof f==='function'){f.apply(null," + jsonArgs + ");}})()";
        post(() -> evaluateJavascript(script, null));
    }

    class Bridge {
        @JavascriptInterface
        public String call(String methodName, String argJson) {
            JSONObject answer = new JSONObject();
            try {
                int dot = methodName.lastIndexOf('.');
                Object target = javascriptObjects.get(dot < 0 ? "" : methodName.substring(0, dot));
                Method method = target == null ? null : findMethod(target, methodName.substring(dot + 1));
                if (method == null) {
                    answer.put("code", -1);
                    answer.put("data", "no method " + methodName);
                    return answer.toString();
                }
                Object arg = null;
                if (argJson != null) {
                    arg = ((JSONObject) new JSONTokener(argJson).nextValue()).opt("data");
                    if (arg == JSONObject.NULL) {
                        arg = null;
                    }
                }
                Object result = method.invoke(target, arg);
                answer.put("code", 0);
                answer.put("data", result == null ? JSONObject.NULL : result);
            } catch (InvocationTargetException e) {
                putError(answer, e.getCause());
            } catch (JSONException | IllegalAccessException | ClassCastException e) {
                putError(answer, e);
            }
            return answer.toString();
        }

        private void putError(JSONObject answer, Throwable error) {
            try {
                answer.put("code", -1);
                answer.put("data", String.valueOf(error));
            } catch (JSONException ignored) {
            }
        }
    }

    private static Method findMethod(Object target, String name) {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)
                    && method.getParameterTypes().length == 1) {
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }
}
