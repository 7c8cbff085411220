package com.evmedex.finance

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files

/**
 * The stand-in API server (stubs/server/ApiServer.java) for the tests: started once per test JVM on
 * the port that `app.baseUrl` names (Maven reserves a free one; else a free one is picked here and
 * the property set), with a data folder and a release folder the tests publish into; stopped when
 * the JVM ends.
 */
object StubApiServer {
    /**
     * Set once the server is up; later calls return its value, the release folder.
     */
    private const val STARTED = "stubApi.releaseDir"

    val releaseDir: File get() = File(start())

    /** Starts the server unless it runs already; returns its release folder. */
    @Synchronized
    fun start(): String {
        System.getProperty(STARTED)?.let { return it }
        val port = System.getProperty("app.baseUrl")?.let { Regex(":(\\d+)/").find(it)!!.groupValues[1].toInt() }
            ?: ServerSocket(0).use { it.localPort }.also { System.setProperty("app.baseUrl", "http://localhost:$it/") }
        val root = Files.createTempDirectory("stub-api").toFile()
        val release = File(root, "release").apply { mkdirs() }
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "stubs/server/ApiServer.java", "$port", File(root, "data").path, release.path)
            .redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val out = process.inputStream.bufferedReader()
        // Blocks until the server prints its first line, which has to say "listening".
        val first = out.readLine()
        check(first != null && "listening" in first) { "ApiServer did not start: $first" }
        // Later output is echoed on a daemon thread, which also keeps the pipe drained.
        Thread { out.forEachLine { println("[ApiServer] $it") } }.apply { isDaemon = true }.start()
        System.setProperty(STARTED, release.path)
        return release.path
    }

    /** Publishes a release: the settings file and the APK beside it. */
    fun publish(versionName: String, versionCode: Int, notes: String, apk: ByteArray) {
        File(releaseDir, "app-release.apk").writeBytes(apk)
        File(releaseDir, "release.properties").writeText("versionName=$versionName\nversionCode=$versionCode\nnotes=$notes\n")
    }
}
