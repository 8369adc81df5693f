package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.View;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import java.util.Map;

/**
 * Stand-in for the uni-app runtime's native component base class (the host, not served by any
 * registry): it creates the host view once and hands fired events to its page instance.
 */
public abstract class UniComponent<T extends View> {

    protected UniSDKInstance mUniSDKInstance;
    private T hostView;

    /**
     * Parent and componentData are dropped here; the runtime's base class keeps them.
     */
    public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData componentData) {
        this.mUniSDKInstance = instance;
    }

    /**
     * Creates the component's host view; a component that shows a view overrides it.
     */
    protected T initComponentHostView(Context context) {
        return null;
    }

    public T getHostView() {
        if (hostView == null) {
            hostView = initComponentHostView(mUniSDKInstance.getContext());
        }
        return hostView;
    }

    public void fireEvent(String type, Map<String, Object> params) {
        mUniSDKInstance.fireEvent(type, params);
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityDestroy() {
    }
}
