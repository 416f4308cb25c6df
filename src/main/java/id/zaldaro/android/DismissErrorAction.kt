/*
 * Click handler that forwards to the view model's dismissError.
 */
package id.zaldaro.android

internal class DismissErrorAction(private val model: MainViewModel) : () -> Unit {
    override fun invoke() { model.dismissError() }
}
