/*
 * MainActivity on a fresh install starts ParentActivity and finishes itself. ParentActivity
 * refuses a five-character password and a mismatched pair, leaving no password configured. It then
 * saves a matching password of at least six characters and opens OnboardingActivity. views, click
 * and texts are helpers on Activity.
 */
package com.zalbetro.tv

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirstRunTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun freshInstallSetsPasswordThenOpensOnboarding() {
        val main = Robolectric.buildActivity(MainActivity::class.java).create().get()
        val setup = shadowOf(main).nextStartedActivity
        assertEquals(ParentActivity::class.java.name, setup.component?.className)
        assertTrue(main.isFinishing)

        val parent = Robolectric.buildActivity(ParentActivity::class.java, setup).setup().get()
        val (password, confirm) = parent.views<EditText>()
        password.setText("12345"); confirm.setText("12345")
        parent.click("保存密码")
        assertTrue(parent.texts().contains("密码需要 6–64 位，两次输入须一致"))
        // The length is now valid but the two fields differ, so nothing is saved.
        password.setText("secret-1"); confirm.setText("secret-2")
        parent.click("保存密码")
        assertFalse(AdminAuth.configured(context))

        confirm.setText("secret-1")
        parent.click("保存密码")
        assertTrue(AdminAuth.verify(context, "secret-1"))
        assertEquals(OnboardingActivity::class.java.name, shadowOf(parent).nextStartedActivity.component?.className)
    }
}
