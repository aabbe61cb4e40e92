/*
 * Stand-in for uCrop's editor activity (the library is not served here), no crop editor: it shows
 * a plain content view, as the editor's layout would fill the screen.
 */
package com.yalantis.ucrop

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout

open class UCropActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this))
    }
}
