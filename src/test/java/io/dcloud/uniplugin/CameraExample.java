/*
 * Stands in for the uni-app host under Robolectric: it turns a page description in JSON into a
 * running component and drives it. open grants the page's permissions, registers fake cameras and
 * an album provider, builds the registered component by reflection, applies its props and lays its
 * view out over the full screen. call invokes page methods by name and drains the main looper, and
 * types, details and detail read back the events the instance recorded. runPage chains these for
 * one page file, printing each batch of new events and copying any image or video they name.
 */
package io.dcloud.uniplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.device.AlbumProvider;

/**
 * The start: does the uni-app host's part for one page file under Robolectric, the Android host
 * here. Run it with
 * {@code mvn -q test -Dtest=CameraExample -Dpage=example/page.json -Dout=target/example}.
 * The tests open their pages through {@link #open(JSONObject)} too.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraExample {

    /**
     * Set by open; the tests read these fields directly.
     */
    Activity activity;
    UniSDKInstance instance;
    UniComponent<?> component;

    @Test
    public void runPage() throws Exception {
        // The page path and the output directory come from system properties, with defaults for a
        // plain test run.
        JSONObject page = new JSONObject(new String(Files.readAllBytes(
                new File(System.getProperty("page", "example/page.json")).toPath()), "UTF-8"));
        File out = new File(System.getProperty("out", "target/example"));
        out.mkdirs();
        CameraExample host = open(page);
        // print returns the event count so far, so each later print shows only the events fired
        // after the one before it.
        int printed = host.print(0, out);
        JSONArray calls = page.optJSONArray("calls");
        // A page without calls just opens and prints its startup events.
        for (int i = 0; calls != null && i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            System.out.println("> " + call.getString("method"));
            JSONObject options = call.optJSONObject("options");
            try {
                // An options object becomes a LinkedHashMap, and a call without one passes null.
                host.call(call.getString("method"), options == null ? null : toMap(options));
            } catch (InvocationTargetException e) {
                // 宿主只记录组件方法抛出的异常，页面继续
                System.out.println("! " + e.getCause());
            }
            printed = host.print(printed, out);
        }
    }

    /**
     * Builds an Activity with the page's permissions and cameras, creates the registered
     * component over it, sets the page's props, puts its view on screen and tells the preview
     * surface's callbacks that the surface changed.
     */
    static CameraExample open(JSONObject page) throws Exception {
        CameraExample host = new CameraExample();
        // setup takes the Activity through create, start and resume so it can host a content view.
        host.activity = Robolectric.buildActivity(Activity.class).setup().get();
        JSONArray permissions = page.optJSONArray("permissions");
        for (int i = 0; permissions != null && i < permissions.length(); i++) {
            // Permissions that aren't listed stay denied, which is how a test opens a page without
            // camera access.
            shadowOf(host.activity.getApplication()).grantPermissions(permissions.getString(i));
        }
        JSONObject cameras = page.optJSONObject("cameras");
        CameraManager manager = host.activity.getSystemService(CameraManager.class);
        // Each camera id maps to a list of "WxH" strings, and Size.parseSize throws
        // NumberFormatException on anything else. With no cameras key, the loop adds nothing.
        for (Iterator<String> ids = cameras == null ? new ArrayList<String>().iterator() : cameras.keys(); ids.hasNext(); ) {
            String id = ids.next();
            StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
            JSONArray list = cameras.getJSONArray(id);
            for (int i = 0; i < list.length(); i++) {
                sizes.addOutputSize(Size.parseSize(list.getString(i)));
            }
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
            shadowOf(manager).addCamera(id, characteristics);
        }
        // Registers the album stub under the MediaStore authority so content queries to that
        // authority reach it.
        Robolectric.setupContentProvider(AlbumProvider.class, MediaStore.AUTHORITY);

        host.instance = new UniSDKInstance(host.activity);
        // The component is built with a null parent container and null component data, so its
        // constructor must accept both.
        host.component = (UniComponent<?>) registeredComponent()
                .getConstructor(UniSDKInstance.class, AbsVContainer.class, AbsComponentData.class)
                .newInstance(host.instance, null, null);
        JSONObject props = page.optJSONObject("props");
        // Every public method that carries UniComponentProp is treated as a setter. When the page
        // lists its name, it is called with the value as text, so {defaultCamera:'0'} calls the
        // defaultCamera setter with "0", and numbers or booleans arrive in their string form.
        for (Method method : host.component.getClass().getMethods()) {
            UniComponentProp prop = method.getAnnotation(UniComponentProp.class);
            if (prop != null && props != null && props.has(prop.name())) {
                method.invoke(host.component, props.getString(prop.name()));
            }
        }

        View view = host.component.getHostView();
        host.activity.setContentView(view);
        DisplayMetrics screen = host.activity.getResources().getDisplayMetrics();
        // Measuring and laying out at the screen size gives the host view and its children real
        // sizes before the surface callback.
        view.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, screen.widthPixels, screen.heightPixels);
        // The host view must be a ViewGroup with the preview SurfaceView as its first child, or
        // the casts throw ClassCastException.
        SurfaceView surfaceView = (SurfaceView) ((ViewGroup) view).getChildAt(0);
        // Robolectric never creates a real surface, so surfaceChanged is fired by hand with the
        // screen size.
        shadowOf(surfaceView).getFakeSurfaceHolder()
                .emitSurfaceChanged(PixelFormat.RGBA_8888, screen.widthPixels, screen.heightPixels);
        // Runs everything queued on the main looper so the work posted during setup has finished
        // before open returns.
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    /** The class that src/main/assets/dcloud_uniplugins.json registers as a component. */
    static Class<?> registeredComponent() throws Exception {
        // The path is relative to the working directory, so the test must run from the module
        // root.
        JSONObject plugins = new JSONObject(new String(Files.readAllBytes(
                new File("src/main/assets/dcloud_uniplugins.json").toPath()), "UTF-8"));
        JSONArray modules = plugins.getJSONArray("nativePlugins");
        for (int i = 0; i < modules.length(); i++) {
            JSONArray list = modules.getJSONObject(i).getJSONArray("plugins");
            for (int j = 0; j < list.length(); j++) {
                // Modules and their plugins are searched in file order, and the first plugin of
                // type component is used.
                if ("component".equals(list.getJSONObject(j).getString("type"))) {
                    return Class.forName(list.getJSONObject(j).getString("class"));
                }
            }
        }
        throw new IllegalStateException("no component registered");
    }

    /** Calls the page method of that name, with the options where it takes them, then lets the main looper run. */
    void call(String name, Map<String, Object> options) throws Exception {
        for (Method method : component.getClass().getMethods()) {
            // Only methods that carry UniJSMethod count, so a public method with the same name but
            // no annotation is never called. getMethods returns no fixed order, so among overloads
            // of one name, whichever comes first is used.
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                if (method.getParameterCount() == 1) {
                    // Exceptions thrown inside the method arrive wrapped in
                    // InvocationTargetException, which runPage catches and prints.
                    method.invoke(component, options);
                } else {
                    method.invoke(component);
                }
                // Drains the main looper so the callbacks and events the method posted have fired
                // before the caller checks them.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // An unknown name throws NoSuchMethodException, which runPage doesn't catch, so the run
        // stops.
        throw new NoSuchMethodException(name);
    }

    /** The fired events' types, in order. */
    List<String> types() {
        List<String> types = new ArrayList<>();
        for (UniSDKInstance.Event event : instance.getEvents()) {
            types.add(event.type);
        }
        return types;
    }

    /** The details of the events of that type, in order. */
    List<Map<?, ?>> details(String type) {
        List<Map<?, ?>> details = new ArrayList<>();
        for (UniSDKInstance.Event event : instance.getEvents()) {
            if (event.type.equals(type)) {
                // Each detail is the params entry "detail" cast to a Map, and an event without one
                // adds null.
                details.add((Map<?, ?>) event.params.get("detail"));
            }
        }
        return details;
    }

    /** The detail of the last event of that type, or null. */
    Map<?, ?> detail(String type) {
        List<Map<?, ?>> details = details(type);
        // Only the last matching event counts; earlier events of that type are ignored.
        return details.isEmpty() ? null : details.get(details.size() - 1);
    }

    /**
     * Paths already copied in this run, so a file named by several events is copied once.
     */
    private final Set<String> copied = new HashSet<>();

    /** Prints the events from index {@code from} on and copies the files that they name into out. */
    private int print(int from, File out) throws Exception {
        List<UniSDKInstance.Event> events = instance.getEvents();
        for (int i = from; i < events.size(); i++) {
            Map<?, ?> detail = (Map<?, ?>) events.get(i).params.get("detail");
            System.out.println(events.get(i).type + " " + detail);
            for (String key : new String[]{"imagePath", "videoPath"}) {
                // A missing key gives the text "null", which names no file and is skipped.
                File file = new File(String.valueOf(detail.get(key)));
                if (file.isFile() && copied.add(file.getPath())) {
                    // Copies keep the source file name and replace any earlier file of that name
                    // in out.
                    Files.copy(file.toPath(), new File(out, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    System.out.println("  copied " + new File(out, file.getName()));
                }
            }
        }
        // Returned as the start index for the next call.
        return events.size();
    }

    static Map<String, Object> toMap(JSONObject object) throws Exception {
        // Entries follow the JSON object's key iteration. Values are copied one level deep, so
        // nested objects and arrays stay org.json types and JSON null stays JSONObject.NULL.
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, object.get(key));
        }
        return map;
    }
}
