/*
 * Subclasses uCrop's editor activity. Only on API 35 and later, and only after the stock onCreate
 * has built the layout, it switches to dark status-bar icons and pads the content by the insets.
 */
package com.quavano.mountainHeaven

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import com.yalantis.ucrop.UCropActivity

/**
 * Hosts uCrop's editor. On Android 15 and later the content view is padded by
 * the system bar and display cutout insets so the editor is not drawn behind
 * them.
 */
class PhotoCropActivity : UCropActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Older versions keep uCrop's layout untouched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return
        // Light status bar appearance, i.e. dark status-bar icons.
        window.insetsController?.setSystemBarsAppearance(
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
        )
        val content = findViewById<View>(android.R.id.content)
        content.setOnApplyWindowInsetsListener { view, insets ->
            val system = insets.getInsets(
                WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout(),
            )
            view.setPadding(system.left, system.top, system.right, system.bottom)
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
        // Asks for a fresh insets pass so the listener runs for the current window.
        content.requestApplyInsets()
    }
}
