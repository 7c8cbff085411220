/*
 * Runs the package manager's dangerous-permission listing in a shell. From its output it keeps the
 * lines starting with "permission:", strips that prefix and drops duplicates.
 */
package app.lifecycle

import app.context.ShellExecutor

internal val DeclaredPermissionLister = {
    ShellExecutor.execute(arrayOf("pm list permissions -d -g"), captureOutput = true)
        .let {
            // A nonzero exit code yields an empty array instead of parsing the output.
            if (it.code == 0) {
                it.successMsg
                    .split(System.lineSeparator())
                    .map(String::trim)
                    .filter { item -> item.startsWith("permission:") }
                    .map { item -> item.removePrefix("permission:") }
                    .distinct()
                    .toTypedArray()
            } else emptyArray<String>()
        }
}
