/*
 * Keeps one overlay window per string key, so callers can show, move, query and remove windows by
 * name. show either adds a new window or, for a key it already holds, swaps in the new content and
 * moves the window. move and position work through the stored LayoutParams. A single lifecycle
 * serves every window: it is RESUMED from construction until removeAll takes down every window and
 * then marks it DESTROYED. A ComposeView made after that is given an owner that is already
 * destroyed.
 */
package com.dordenia.pulse.overlay

import android.content.Context
import android.graphics.PixelFormat
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

/**
 * Windows the monitor service draws over the game: each one a ComposeView in an application
 * overlay window, with the lifecycle and saved-state owners Compose needs outside an activity.
 * Call on the main thread.
 */
class OverlayWindows(private val context: Context) : LifecycleOwner, SavedStateRegistryOwner {
    private val registry = LifecycleRegistry(this)
    private val saved = SavedStateRegistryController.create(this)
    private val wm = context.getSystemService(WindowManager::class.java)
    /**
     * Insertion-ordered map from key to the view and the LayoutParams object handed to
     * WindowManager. move mutates that same object and passes it back to updateViewLayout.
     */
    private val windows = LinkedHashMap<String, Pair<ComposeView, WindowManager.LayoutParams>>()

    /**
     * The registry is restored, with no saved state, while the lifecycle is still INITIALIZED,
     * which the savedstate library requires. Only then does the owner go straight to RESUMED, so
     * Compose content starts at once.
     */
    init {
        saved.performRestore(null)
        registry.currentState = Lifecycle.State.RESUMED
    }

    override val lifecycle: Lifecycle get() = registry
    override val savedStateRegistry: SavedStateRegistry get() = saved.savedStateRegistry

    /** Whether the app may draw over other apps. */
    fun canDraw(): Boolean = Settings.canDrawOverlays(context)

    /** Shows (or replaces the content of) the window [key] at [x],[y] from the top-left. */
    fun show(key: String, x: Int, y: Int, touchable: Boolean, content: @Composable () -> Unit) {
        // For a known key, only the content and the position change. The touchable flag of this
        // call is not applied to the existing window.
        windows[key]?.let { (view, _) ->
            view.setContent(content)
            move(key, x, y)
            return
        }
        // NOT_FOCUSABLE keeps key focus away from these windows, and NO_LIMITS lets a window
        // extend past the screen edges. A non-touchable window also gets NOT_TOUCHABLE, so touches
        // pass through to what lies below.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                (if (touchable) 0 else WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE),
            PixelFormat.TRANSLUCENT,
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            this.x = x
            this.y = y
        }
        val view = ComposeView(context).apply {
            setViewTreeLifecycleOwner(this@OverlayWindows)
            setViewTreeSavedStateRegistryOwner(this@OverlayWindows)
            setContent(content)
        }
        wm?.addView(view, params)
        windows[key] = view to params
    }

    fun move(key: String, x: Int, y: Int) {
        val (view, params) = windows[key] ?: return
        params.x = x
        params.y = y
        wm?.updateViewLayout(view, params)
    }

    /** The window's position, when it shows. */
    fun position(key: String): Pair<Int, Int>? = windows[key]?.second?.let { it.x to it.y }

    fun view(key: String): View? = windows[key]?.first

    fun isShown(key: String): Boolean = key in windows

    /**
     * The key is dropped first, and any failure from removeView is swallowed, so removeAll still
     * clears every key.
     */
    fun remove(key: String) {
        val (view, _) = windows.remove(key) ?: return
        runCatching { wm?.removeView(view) }
    }

    fun removeAll() {
        windows.keys.toList().forEach(::remove)
        registry.currentState = Lifecycle.State.DESTROYED
    }
}
