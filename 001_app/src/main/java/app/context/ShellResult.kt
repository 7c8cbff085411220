/*
 * Carries one shell run's exit code, standard output and error text.
 */
package app.context

data class ShellResult(
    val code: Int,
    val successMsg: String,
    val errorMsg: String,
)
