package app.locationhook

import java.io.File
import java.util.concurrent.TimeUnit

/** Runs a command in a root shell and hands back what it printed. */
object LocationProbe {
    /** [output] is the command's standard output, or null when the shell could not run or timed out. */
    class Result(val output: String?)

    fun run(cmd: String, timeoutSec: Long): Result = runCatching {
        val out = File.createTempFile("probe", ".out")
        try {
            val p = ProcessBuilder("su", "-c", cmd).redirectOutput(out)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            if (p.waitFor(timeoutSec, TimeUnit.SECONDS)) Result(out.readText())
            else Result(null).also { p.destroyForcibly() }
        } finally {
            out.delete()
        }
    }.getOrElse { Result(null) }
}
