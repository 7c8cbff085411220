package app.context

object ShellExecutor {
    private const val suBinary = "su"
    private const val shBinary = "sh"
    private val exitCommandBytes = "exit\n".toByteArray()
    private val newlineBytes = "\n".toByteArray()

    fun execute(
        commands: Array<String>,
        useSu: Boolean = false,
        captureOutput: Boolean = true
    ): ShellResult {
        // Empty input returns code -1 without starting a process.
        if (commands.isEmpty()) {
            return ShellResult(-1, "", "")
        }
        // useSu starts su instead of sh; commands are written to its stdin.
        val process = Runtime.getRuntime().exec(if (useSu) suBinary else shBinary)
        process.outputStream.use { stream ->
            commands.forEach { command ->
                stream.write(command.toByteArray())
                stream.write(newlineBytes)
                stream.flush()
            }
            // The trailing exit ends the shell so that waitFor can return.
            stream.write(exitCommandBytes)
            stream.flush()
        }
        // Captured output is read before waitFor, so a full pipe cannot block the child. With
        // capture off, both messages are empty strings.
        val (successMsg, errorMsg) = when (captureOutput) {
            true -> {
                process.inputStream.use { stream ->
                    stream.bufferedReader()
                        .useLines { it.joinToString(System.lineSeparator()) }
                } to process.errorStream.use { stream ->
                    stream.bufferedReader()
                        .useLines { it.joinToString(System.lineSeparator()) }
                }
            }
            false -> "" to ""
        }
        // destroy after the exit only closes the pipes left open
        val exitCode = process.waitFor().also { process.destroy() }
        return ShellResult(exitCode, successMsg, errorMsg)
    }
}
