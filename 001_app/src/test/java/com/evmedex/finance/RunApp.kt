package com.evmedex.finance

import org.junit.internal.TextListener
import org.junit.runner.JUnitCore
import kotlin.system.exitProcess

/**
 * `mvn -q test-compile && mvn -q exec:java [-Dexec.args="url=... title=... safeArea=true"]` starts the app
 * under Robolectric (see AppScenario); then the page's part is typed on standard input.
 */
object RunApp {
    @JvmStatic
    fun main(args: Array<String>) {
        // name=value becomes the property app.extra.name; an argument without '=' is skipped, and
        // a=b=c gives a the value b=c.
        args.forEach { arg -> arg.split('=', limit = 2).takeIf { it.size == 2 }?.let { System.setProperty("app.extra." + it[0], it[1]) } }
        val junit = JUnitCore()
        junit.addListener(TextListener(System.out))
        // The exit code is 1 when any test fails.
        exitProcess(if (junit.run(AppScenario::class.java).wasSuccessful()) 0 else 1)
    }
}
