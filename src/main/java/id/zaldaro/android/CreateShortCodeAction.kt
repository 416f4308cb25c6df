/*
 * Click handler that forwards to the view model's createShortCode.
 */
package id.zaldaro.android

internal class CreateShortCodeAction(private val model: MainViewModel) : () -> Unit {
    override fun invoke() { model.createShortCode() }
}
