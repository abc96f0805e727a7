/*
 * Before each test, launches StandIn.java in its own JVM on two newly picked local ports, with a
 * fresh temp data directory and the test's extra arguments, then waits until its log shows the
 * trust line. After the test it stops the process and waits for it to end.
 */
package com.zalbetro.tv

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import org.junit.rules.ExternalResource

/** Runs stubs/StandIn.java as its own process on free ports for one test. */
class StandInRule(private vararg val args: String) : ExternalResource() {
    var port = 0
    var httpsPort = 0
    val data: File = Files.createTempDirectory("standin").toFile()
    private var process: Process? = null
    val base get() = "http://127.0.0.1:$port"

    override fun before() {
        port = ServerSocket(0).use { it.localPort }
        httpsPort = ServerSocket(0).use { it.localPort }
        val java = File(System.getProperty("java.home"), "bin/java").path
        process = ProcessBuilder(listOf(java, "stubs/StandIn.java", "--port", "$port", "--https-port", "$httpsPort", "--data", data.path) + args)
            .redirectErrorStream(true).redirectOutput(File(data, "log.txt")).start()
        // It prints its services once both servers are up.
        repeat(300) { if (File(data, "log.txt").readText().contains("trust")) return; Thread.sleep(100) }
        error("stand-in did not start: " + File(data, "log.txt").readText())
    }

    override fun after() { process?.destroy(); process?.waitFor() }
}
