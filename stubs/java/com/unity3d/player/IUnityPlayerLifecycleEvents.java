// Stands in for Unity's IUnityPlayerLifecycleEvents: what the player calls on its host.
package com.unity3d.player;

public interface IUnityPlayerLifecycleEvents {
    void onUnityPlayerUnloaded();

    void onUnityPlayerQuitted();
}
