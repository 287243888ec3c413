package com.example.falalapp

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf

/**
 * createComposeRule() hosts the content in ComponentActivity, which the app's manifest does not
 * declare (no manifest merger here); it is registered with the package manager first.
 */
class ComposeHost {
    val compose = createComposeRule()
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
            shadowOf(ctx.packageManager).addActivityIfNotPresent(ComponentName(ctx, ComponentActivity::class.java))
        }
    }).around(compose)
}
