/*
 * Test helper: runs stubs/board.py, the stand-in board, once per test JVM, sets its scales' state
 * through its FIFO and keeps every line it prints. The board is stopped (SIGTERM, links removed)
 * when the JVM exits. Its lines are kept in the system properties, which Robolectric's class
 * loaders share, so that all test classes talk to the one board.
 */
package com.renvora

import android.os.Looper
import java.io.File
import java.time.Duration
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

object StandInBoard {
    private val fifo = File("target/board.fifo")

    @Suppress("UNCHECKED_CAST")
    val output = System.getProperties().getOrPut("renvora.board") { startBoard(fifo) } as MutableList<String>

    /** The free /dev/ttyS<n> that the board gave its lower LED strip. */
    val lowerPath: String get() = output.first { it.startsWith("lower: ") }.split(" ")[1]

    /** Sends a state line such as `right weight 1250` and waits until the board has applied it. */
    fun set(line: String) {
        val from = output.size
        fifo.appendText("$line\n")
        val (scale, key, value) = line.split(" ")
        awaitOutput("$scale $key = $value", from)
    }

    /** Waits until the board prints [line] after its first [from] lines. */
    fun awaitOutput(line: String, from: Int = 0) = eventually("board prints $line") {
        synchronized(output) { output.drop(from).any { it == line } }
    }
}

/**
 * Waits up to [seconds] of real time for [condition], moving Robolectric's main looper along with
 * the clock, since the board answers in real time.
 */
fun eventually(what: String, seconds: Int = 10, condition: () -> Boolean) {
    repeat(seconds * 10) {
        if (condition()) return
        idle(100)
    }
    fail("timed out: $what")
}

/** Lets [millis] of real time pass on the board and on Robolectric's main looper. */
fun idle(millis: Long) = repeat((millis / 100).toInt()) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    Thread.sleep(100)
}

/** Outside the object, so that its threads need not wait for the object's initialisation. */
private fun startBoard(fifo: File): MutableList<String> {
    val lines = Collections.synchronizedList(ArrayList<String>())
    val process = ProcessBuilder("python3", "stubs/board.py", "--fifo", fifo.path).redirectErrorStream(true).start()
    thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine { lines += it } }
    Runtime.getRuntime().addShutdownHook(Thread { process.destroy(); process.waitFor(5, TimeUnit.SECONDS) })
    val deadline = System.currentTimeMillis() + 10_000
    while (!fifo.exists() || lines.none { it.startsWith("lower: ") }) {
        if (!process.isAlive || System.currentTimeMillis() > deadline) fail("stand-in board did not start: $lines")
        Thread.sleep(50)
    }
    return lines
}
